/*
 * Edits a country's map plans, which are held as flat int arrays. armyPlans stores routes as six
 * ints each (kind, x1, y1, x2, y2, target), and defenceLine stores point pairs, with a (-1, 0)
 * pair written before each new stroke. execute first resolves the country's map colour through
 * WarManager and drops the action if it differs from a set sourceColorKey. It then branches on op:
 * clear the line, erase near a point, append a stroke, clear routes by kind, remove a route at a
 * start point, or add a route after legality checks. The line is kept near 120 pairs and the route
 * list at 12 entries.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.WarManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Планы армии на карте: маршруты по видам (kind) и линия обороны.
 * Цвет источника сверяется с картой через WarManager.
 */
public class SetArmyPlanAction extends InputAction {

  public static final int OP_ADD = 0;
  public static final int OP_CLEAR = 1;
  public static final int OP_REMOVE_AT = 2;
  public static final int OP_LINE_ADD = 3;
  public static final int OP_LINE_CLEAR = 4;
  /** Точечный ластик линии обороны: убирает ближайший отрезок в радиусе от (x1, y1). */
  public static final int OP_LINE_ERASE_AT = 5;
  /**
   * op selects the branch in execute. kind is the route kind, and the line ops always use kind 2.
   */
  public int op = OP_ADD;
  public int kind = -1;
  /**
   * Route start, end and target colour key; a target of -1 means none.
   */
  public int x1, y1, x2, y2, target = -1;
  /** Точки одного штриха; при выполнении точки вне своей территории отбрасываются. */
  public int[] strokeX, strokeY;
  /** Радиус стирания; при выполнении умножается на WarBalance.scale. */
  private static final float LINE_ERASE_RADIUS = 26f;

  public static SetArmyPlanAction add(int kind, int x1, int y1, int x2, int y2, int target) {
    SetArmyPlanAction a = new SetArmyPlanAction();
    a.op = OP_ADD; a.kind = kind; a.x1 = x1; a.y1 = y1; a.x2 = x2; a.y2 = y2; a.target = target;
    return a;
  }

  public static SetArmyPlanAction clear(int kind) {
    SetArmyPlanAction a = new SetArmyPlanAction();
    a.op = OP_CLEAR; a.kind = kind;
    return a;
  }

  public static SetArmyPlanAction removeAt(int kind, int x1, int y1) {
    SetArmyPlanAction a = new SetArmyPlanAction();
    a.op = OP_REMOVE_AT; a.kind = kind; a.x1 = x1; a.y1 = y1;
    return a;
  }

  /** Добавить штрих линии обороны; копируются первые n точек. */
  public static SetArmyPlanAction lineAdd(int[] strokeX, int[] strokeY, int n) {
    SetArmyPlanAction a = new SetArmyPlanAction();
    a.op = OP_LINE_ADD; a.kind = 2;
    // Copying gives the action its own arrays; an n larger than either source array makes
    // arraycopy throw.
    a.strokeX = new int[n]; a.strokeY = new int[n];
    System.arraycopy(strokeX, 0, a.strokeX, 0, n);
    System.arraycopy(strokeY, 0, a.strokeY, 0, n);
    return a;
  }

  public static SetArmyPlanAction lineClear() {
    SetArmyPlanAction a = new SetArmyPlanAction();
    a.op = OP_LINE_CLEAR; a.kind = 2;
    return a;
  }

  /** Стереть ближайший отрезок линии обороны в радиусе от (x1, y1). */
  public static SetArmyPlanAction lineEraseAt(int x1, int y1) {
    SetArmyPlanAction a = new SetArmyPlanAction();
    a.op = OP_LINE_ERASE_AT; a.kind = 2; a.x1 = x1; a.y1 = y1;
    return a;
  }

  @Override
  public String describe() {
    if (op == OP_LINE_ADD) {
      return "DefenceLineAdd(" + (strokeX == null ? 0 : strokeX.length) + " pts)";
    }
    if (op == OP_LINE_CLEAR) {
      return "DefenceLineClear()";
    }
    if (op == OP_LINE_ERASE_AT) {
      return "DefenceLineErase(" + x1 + "," + y1 + ")";
    }
    if (op == OP_CLEAR) {
      return "ArmyPlanClear(kind=" + kind + ")";
    }
    return "ArmyPlan(kind=" + kind + " " + x1 + "," + y1 + " -> " + x2 + "," + y2
        + " target=" + (target == -1 ? "-" : Integer.toHexString(target)) + ")";
  }

  @Override
  public void execute(GameState game) {
    CountryState c = this.resolveSourceCountry(game);
    WarManager wm = game.warManager;
    if (c == null || wm == null) return;
    // self is the country's colour id on the map, and all territory, neighbour and alliance checks
    // below are keyed by it.
    int self = wm.findNameId(c.getName());
    if (self == -1) return;
    // A set sourceColorKey must name this same colour; otherwise the action is ignored.
    if (this.sourceColorKey != -1 && this.sourceColorKey != self) return;
    if (this.op == OP_LINE_CLEAR) {
      c.defenceLine = WarBalance.emptyPairs;
      return;
    }
    // Точечное стирание: убирается ближайший к (x1,y1) отрезок в радиусе LINE_ERASE_RADIUS;
    // при промахе линия не меняется.
    if (this.op == OP_LINE_ERASE_AT) {
      int[] cur = c.defenceLine;
      float px = this.x1, py = this.y1;
      float r = LINE_ERASE_RADIUS * WarBalance.scale;
      // Starting bestSq at r² keeps only hits inside the radius. For example, with a scale of 1, a
      // point 30 units away (900 > 676) never wins.
      float bestSq = r * r;
      int bestSegIdx = -1;
      int n = WarBalance.pairCount(cur);
      // Между разрывами — ломаные; считаем расстояние до каждого звена (или до первой точки отрезка).
      int segIdx = -1;
      boolean inSeg = false;
      int prevX = 0, prevY = 0;
      for (int k = 0; k < n; k++) {
        if (WarBalance.isBreak(k, cur)) {
          segIdx++;
          inSeg = false;
          continue;
        }
        int cx = cur[k * 2], cy = cur[k * 2 + 1];
        if (inSeg) {
          float d = WarBalance.distanceSquaredToSegment(px, py, prevX, prevY, cx, cy);
          if (d < bestSq) { bestSq = d; bestSegIdx = segIdx; }
        } else {
          float dx = px - cx, dy = py - cy;
          float d = dx * dx + dy * dy;
          if (d < bestSq) { bestSq = d; bestSegIdx = segIdx; }
        }
        // The previous point is carried forward so the next iteration measures the link between
        // the two points.
        prevX = cx; prevY = cy; inSeg = true;
      }
      if (bestSegIdx >= 0) {
        // The index passed here is a polyline index, counted by break markers, not the index of a
        // single link.
        c.defenceLine = WarBalance.removeBreak(bestSegIdx, cur);
      }
      return;
    }
    if (this.op == OP_LINE_ADD) {
      if (this.strokeX == null || this.strokeY == null) return;
      int n = Math.min(this.strokeX.length, this.strokeY.length);
      // With mismatched lengths the shorter array wins. An empty stroke changes nothing.
      if (n == 0) return;
      // Оставляем только точки своего цвета.
      int[] sx = new int[n];
      int[] sy = new int[n];
      int cnt = 0;
      for (int k = 0; k < n; k++) {
        // Points outside the country's own colour are dropped; if none remain, the action does
        // nothing.
        if (wm.colorAt(this.strokeX[k], this.strokeY[k]) == self) {
          sx[cnt] = this.strokeX[k]; sy[cnt] = this.strokeY[k]; cnt++;
        }
      }
      if (cnt == 0) return;
      int[] cur = c.defenceLine;
      if (cur == null) cur = WarBalance.emptyPairs;
      // Освобождаем место: удаляем самые старые отрезки линии.
      while (cnt > 0 && WarBalance.countPauses(cur) >= 6) {
        cur = WarBalance.removeBreak(0, cur);
      }
      // Older polylines are then dropped until the current pairs plus two fit within 120, stopping
      // once no pause remains.
      while (cnt > 0 && WarBalance.pairCount(cur) + 2 > 120
          && WarBalance.countPauses(cur) > 0) {
        cur = WarBalance.removeBreak(0, cur);
      }
      // One pair is reserved for the break marker; for example, 100 existing pairs leave 19 for
      // stroke points.
      int remaining = 120 - 1 - WarBalance.pairCount(cur);
      appendStroke:
      if (cnt > 0 && remaining >= 1) {
        // Прореживаем штрих так, чтобы он поместился в свободное место линии.
        int[] outX = new int[cnt];
        int[] outY = new int[cnt];
        // The first pass uses a spacing of 7. Its result can exceed remaining, and that triggers
        // the wider retries below.
        int thinned = WarBalance.thinPoints(sx, sy, cnt, 7f,
            outX, outY, remaining);
        if (thinned > remaining) {
          // Оцениваем фактическую длину штриха и увеличиваем шаг (до 6 попыток, каждый раз ×1.4).
          float length = 0f;
          int prevXf = 0, prevYf = 0;
          boolean has = false;
          for (int k = 0; k < cnt; k++) {
            // Points with negative coordinates are skipped when measuring the length.
            if (sx[k] < 0 || sy[k] < 0) continue;
            if (has) {
              float dx = sx[k] - prevXf, dy = sy[k] - prevYf;
              length += (float) Math.sqrt(dx * dx + dy * dy);
            }
            prevXf = sx[k]; prevYf = sy[k]; has = true;
          }
          // The spacing is the stroke length spread over the free pairs, never below 7. For
          // example, a length of 500 with 100 used pairs gives 500/18 ≈ 27.8, and the retries then
          // use 27.8, 38.9, 54.5 and so on.
          float targetSpacing = Math.max(7f,
              length / Math.max(1, 120 - 2 - WarBalance.pairCount(cur)));
          for (int retry = 0; retry < 6 && thinned > remaining; retry++) {
            thinned = WarBalance.thinPoints(sx, sy, cnt, targetSpacing, outX, outY, remaining);
            targetSpacing *= 1.4f;
          }
        }
        if (thinned == 0) {
          // Прореживание ничего не оставило: берём первую точку с неотрицательными координатами.
          int pick = -1;
          for (int k = 0; k < cnt; k++) {
            if (sx[k] >= 0 && sy[k] >= 0) { pick = k; break; }
          }
          if (pick < 0) {
            // With no usable point the stroke is skipped, but the line, with old polylines already
            // dropped above, is still stored.
            break appendStroke;
          }
          outX[0] = sx[pick]; outY[0] = sy[pick]; thinned = 1;
        }
        // Truncating here makes the stroke fit even when all retries failed.
        if (thinned > remaining) thinned = remaining;
        if (thinned >= 3) {
          // Сглаживание 1-2-1 внутренних точек, три прохода.
          for (int pass = 0; pass < 3; pass++) {
            float px = outX[0], py = outY[0];
            for (int k = 1; k < thinned - 1; k++) {
              float cx = outX[k], cy = outY[k];
              float nx = (px + 2f * cx + outX[k + 1]) * 0.25f;
              float ny = (py + 2f * cy + outY[k + 1]) * 0.25f;
              outX[k] = Math.round(nx);
              outY[k] = Math.round(ny);
              px = cx;
              py = cy;
            }
          }
        }
        // The extra pair holds the (-1, 0) break marker written before the stroke.
        int[] appended = new int[cur.length + (thinned + 1) * 2];
        System.arraycopy(cur, 0, appended, 0, cur.length);
        int idx = cur.length;
        // Маркер разрыва перед новым отрезком.
        appended[idx++] = -1;
        appended[idx++] = 0;
        for (int k = 0; k < thinned; k++) {
          appended[idx++] = outX[k];
          appended[idx++] = outY[k];
        }
        cur = appended;
      }
      c.defenceLine = cur;
      AppSupport.platformConfig.log("InputAction", this.describe());
      return;
    }
    int[] cur = c.armyPlans;
    int kind = this.kind;
    if (this.op == OP_CLEAR) {
      // With kind < 0 left stays empty, so every route is removed.
      int[] left = WarBalance.emptyInts;
      if (kind >= 0 && WarBalance.routeCount(cur) != 0) {
        int n = WarBalance.routeCount(cur);
        int kept = 0;
        for (int k = 0; k < n; k++) if (WarBalance.routeCode(k, cur) != kind) kept++;
        // When no route has this kind, the original array is kept as it is.
        if (kept == WarBalance.routeCount(cur)) {
          left = cur;
        } else {
          // Each kept route copies its six ints; for example, 5 routes with 2 of this kind give an
          // 18-int array.
          int[] next = new int[kept * 6];
          int at = 0;
          for (int k = 0; k < n; k++) {
            if (WarBalance.routeCode(k, cur) == kind) continue;
            System.arraycopy(cur, k * 6, next, at, 6);
            at += 6;
          }
          left = next;
        }
      }
      // Сброс всех видов (kind < 0) или вида 2 убирает и линию обороны.
      c.armyPlans = left;
      if (kind < 0 || kind == 2) c.defenceLine = WarBalance.emptyPairs;
      return;
    }
    if (this.op == OP_REMOVE_AT) {
      // Scans from the newest route backwards and removes only the first route of this kind that
      // starts exactly at (x1, y1).
      for (int k = WarBalance.routeCount(cur) - 1; k >= 0; k--) {
        if (WarBalance.routeCode(k, cur) != kind) continue;
        int i = k * 6;
        if (cur[i + 1] == this.x1 && cur[i + 2] == this.y1) {
          c.armyPlans = WarBalance.removeRoute(k, cur);
          return;
        }
      }
      return;
    }
    if (kind < 0 || kind >= 4) return;
    boolean legal = false;
    int x1 = this.x1, y1 = this.y1, x2 = this.x2, y2 = this.y2, target = this.target;
    if (x1 >= 0 && y1 >= 0 && x1 < wm.width && y1 < wm.height) {
      if (kind == 0) {
        // Kind 0 needs only a start inside the map and a target that is another existing player
        // bordering this colour; x2 and y2 are not checked.
        legal = target != -1 && target != self && wm.playersByColor.get(target) != null
            && wm.getColorNeighbors(self).contains(target);
      } else if (kind == 1 && x2 >= 0 && y2 >= 0
          && x2 < wm.width && y2 < wm.height) {
        // Kind 1 requires a length between 2 and 760 scale units and a start on an owned sector.
        // The target must not be self, and if it is set it must be neither allied nor lacking a
        // casus belli.
        float dxPlan = x2 - x1, dyPlan = y2 - y1;
        float dist2Plan = dxPlan * dxPlan + dyPlan * dyPlan;
        float minLand = WarBalance.scale * 2f;
        float maxLand = WarBalance.scale * 760f;
        legal = dist2Plan >= minLand * minLand
            && dist2Plan <= maxLand * maxLand
            && wm.ownsSectorAt(self, x1, y1)
            && target != self && (target == -1 || !wm.areAllied(self, target))
            && (target == -1 || wm.hasCasusBelli(self, target));
      }
    }
    // Kinds 2 and 3 never become legal, so this path adds only kinds 0 and 1.
    if (!legal) return;
    x2 = this.x2; y2 = this.y2;
    // Дубль запланированного маршрута игнорируем.
    int n = WarBalance.routeCount(cur);
    for (int k = 0; k < n; k++) {
      if (WarBalance.routeCode(k, cur) != kind) continue;
      int i = k * 6;
      // A route of the same kind with the same start and target counts as a duplicate even if its
      // end differs.
      if (cur[i + 5] == this.target && cur[i + 1] == this.x1 && cur[i + 2] == this.y1) return;
    }
    cur = c.armyPlans;
    kind = this.kind; x1 = this.x1; y1 = this.y1; target = this.target;
    if (cur == null) cur = WarBalance.emptyInts;
    // At 12 routes, the oldest route of the same kind is dropped, or route 0 if none shares the
    // kind, so the list stays at 12.
    if (WarBalance.routeCount(cur) >= 12) {
      int oldest = -1;
      for (int k = 0, count = WarBalance.routeCount(cur); k < count; k++) {
        if (cur[k * 6] == kind) { oldest = k; break; }
      }
      cur = WarBalance.removeRoute(oldest < 0 ? 0 : oldest, cur);
    }
    int[] appended = new int[cur.length + 6];
    System.arraycopy(cur, 0, appended, 0, cur.length);
    int at = cur.length;
    // The offsets match what the duplicate and oldest-route scans read: kind at 0, start at 1..2,
    // end at 3..4 and target at 5.
    appended[at++] = kind; appended[at++] = x1; appended[at++] = y1;
    appended[at++] = x2;   appended[at++] = y2; appended[at++] = target;
    c.armyPlans = appended;
    AppSupport.platformConfig.log("InputAction", this.describe());
  }
}
