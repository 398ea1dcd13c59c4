/*
 * Defines each flag emblem symbol as a signed distance function on coordinates centred at the
 * origin, where most outlines fit within a radius of about 1. It also supplies per-symbol
 * parameters, scales, resource names and striped background patterns. symbolDistance picks a shape
 * by symbol id and clamps any point count through clampedSymbolCount. It builds each shape from
 * the shared helpers length, segmentDistance, roundedBoxDistance, polygonDistance and
 * regularPolygonDistance, using min for union and max with a negated distance for subtraction.
 * Everything is static; the public vertex arrays are shared mutable state read on every call.
 */
package app.flag;

import app.editor.LayoutMath;
import app.util.MathUtil;

public final class FlagSymbols {
  /**
   * Symbol ids are the keys switched on by symbolDistance, fillSymbolParams, fillSymbolScale,
   * symbolResourceName and the count helpers, so renumbering one changes all of those lookups
   * together.
   */
  private static final int SYMBOL_CIRCLE = 0;
  private static final int SYMBOL_RING = 1;
  private static final int SYMBOL_STAR = 2;
  private static final int SYMBOL_STAR_RING = 3;
  private static final int SYMBOL_SUN = 4;
  private static final int SYMBOL_CRESCENT_MOON = 5;
  private static final int SYMBOL_CRESCENT_STAR = 6;
  private static final int SYMBOL_CROSS = 7;
  private static final int SYMBOL_CROSS_LATIN = 8;
  private static final int SYMBOL_SALTIRE = 9;
  private static final int SYMBOL_DIAMOND = 10;
  private static final int SYMBOL_TRIANGLE = 11;
  private static final int SYMBOL_CHEVRON = 12;
  private static final int SYMBOL_BAR = 13;
  private static final int SYMBOL_SHIELD = 14;
  private static final int SYMBOL_CROWN = 15;
  private static final int SYMBOL_TOWER = 16;
  private static final int SYMBOL_WHEEL = 17;
  private static final int SYMBOL_GEAR = 18;
  private static final int SYMBOL_SWORD = 19;
  private static final int SYMBOL_HAMMER_SICKLE = 20;

  /**
   * 2π as a float, used to wrap atan2 results into [0, 2π) and to size angular sectors.
   */
  private static final float PI2 = 6.2831855f;

  // Preset entries: {symbol, point count}
  public static final int[][] symbolTable = {
    {SYMBOL_STAR, 5}, {SYMBOL_STAR, 6}, {SYMBOL_STAR, 8}, {SYMBOL_CIRCLE, 0}, {SYMBOL_RING, 0},
    {SYMBOL_STAR_RING, 12}, {SYMBOL_SUN, 12}, {SYMBOL_CRESCENT_MOON, 0}, {SYMBOL_CRESCENT_STAR, 0}, {SYMBOL_CROSS, 0},
    {SYMBOL_CROSS_LATIN, 0}, {SYMBOL_SALTIRE, 0}, {SYMBOL_DIAMOND, 0}, {SYMBOL_TRIANGLE, 0}, {SYMBOL_CHEVRON, 0}, {SYMBOL_BAR, 0}, {SYMBOL_SHIELD, 0},
    {SYMBOL_CROWN, 0}, {SYMBOL_TOWER, 0}, {SYMBOL_WHEEL, 16}, {SYMBOL_GEAR, 10}, {SYMBOL_SWORD, 0}, {SYMBOL_HAMMER_SICKLE, 0}
  };

  /**
   * Read by polygonDistance for SYMBOL_CHEVRON; consecutive pairs form the edges, and the last
   * pair also joins back to the first.
   */
  public static final float[] hexagonVertices = {
    0f, -0.72f, 0.98f, 0.26f, 0.98f, 0.72f, 0f, -0.26f, -0.98f, 0.72f, -0.98f, 0.26f
  };
  /**
   * Crown body outline, read by polygonDistance.
   */
  public static final float[] heptagonVertices = {-0.78f, 0.46f, -0.78f, -0.5f, -0.4f, -0.04f, 0f, -0.66f, 0.4f, -0.04f, 0.78f, -0.5f, 0.78f, 0.46f};
  /**
   * Sword blade outline, read by polygonDistance.
   */
  public static final float[] pentagonVertices = {0f, -0.98f, 0.12f, -0.76f, 0.12f, 0.34f, -0.12f, 0.34f, -0.12f, -0.76f};

  /**
   * Writes c, d, a into out[0], out[1], out[2], so out needs length 3 or more. Unlisted symbols
   * take the default a = c = 0.5. The starting a = 0.28 survives only for SUN, DIAMOND and
   * TRIANGLE, the starting c = 0.22 only for WHEEL, and d stays 0.5 except for WHEEL and GEAR.
   */
  public static void fillSymbolParams(float[] out, int symbol) { float a=0.28f, c=0.22f, d=0.5f; switch(symbol){case SYMBOL_STAR: a=0.3f; c=0.5f; break; case SYMBOL_SUN: case SYMBOL_DIAMOND: case SYMBOL_TRIANGLE: c=0.5f; break; case SYMBOL_CRESCENT_MOON: c=0.36f; a=0.38f; break; case SYMBOL_CRESCENT_STAR: a=0.44f; c=0.5f; break; case SYMBOL_CROSS_LATIN: case SYMBOL_SALTIRE: c=0.375f; a=0.22f; break; case SYMBOL_SHIELD: c=0.17f; a=0.3f; break; case SYMBOL_CROWN: c=0.11f; a=0.22f; break; case SYMBOL_TOWER: c=1f/6f; a=0.3f; break; case SYMBOL_WHEEL: d=0.27f; a=0.34f; break; case SYMBOL_GEAR: c=0.25f; d=0.25f; a=0.3f; break; case SYMBOL_SWORD: a=0.46f; c=0.5f; break; case SYMBOL_HAMMER_SICKLE: c=0.66f; a=0.42f; break; default: a=0.5f; c=0.5f; break; } out[0]=c; out[1]=d; out[2]=a; }
  // Signed distance from (x, y) to the symbol outline; negative inside.
  public static float symbolDistance(float x, float y, int symbol, int count) {
    // count matters only for radial symbols; zero or a negative count selects that symbol's
    // default before clamping.
    switch (symbol) {
      // Annulus: points with radius between 0.62 and 0.96 are inside.
      case SYMBOL_RING: return Math.abs(length(x,y)-0.79f)-0.17f;
      // A count of 0 becomes 5, and the result is clamped to 4..12, so a count of 20 draws 12
      // points.
      case SYMBOL_STAR: return regularPolygonDistance(x,y,clampedSymbolCount(SYMBOL_STAR,count>0?count:5),0.98f);
      case SYMBOL_STAR_RING: {
        // The angle, measured from the negative y axis, is rounded to the nearest of points slots;
        // the modulo maps slot points back to 0. The point then moves into that small star's frame
        // at radius 0.76, and the result is rescaled to outer units. Star size is capped at 0.22
        // and at 0.95 of the half-gap between neighbours: with 20 points, sin(π/20)·0.76·0.95 ≈
        // 0.113.
        int points=clampedSymbolCount(SYMBOL_STAR_RING,count>0?count:12); float gap=0.76f,outer=Math.min(0.22f,(float)Math.sin(3.1415927f/points)*gap*0.95f),step=PI2/points,raw=(float)Math.atan2(x,-y); double angle=Math.round((raw<0f?raw+PI2:raw)/step)%points*step; return regularPolygonDistance((x-gap*(float)Math.sin(angle))/outer,(y+gap*(float)Math.cos(angle))/outer,5,1f)*outer;
      }
      // Unions a disc of radius 0.46 with rays. Mirroring folds the angle into half a sector, so
      // one tip at (0.98, 0) and one base point at radius 0.56 describe every ray. The cross
      // product sets the sign, and ex − tx trims the ray at its base. For 12 rays, step ≈ 0.524
      // and edge = min(0.157, 0.2) = 0.157.
      case SYMBOL_SUN: { int rays=clampedSymbolCount(SYMBOL_SUN,count>0?count:12); float r=length(x,y),disc=r-0.46f,step=PI2/rays,raw=(float)Math.atan2(x,-y),sector=(raw<0f?raw+PI2:raw)%step; double mirrored=sector>0.5f*step?step-sector:sector; float tx=(float)Math.cos(mirrored)*r,ty=r*(float)Math.sin(mirrored); double edge=Math.min(step*0.3f,0.2f); float ex=(float)Math.cos(edge)*0.56f,ey=(float)Math.sin(edge)*0.56f,wedgeDistance=segmentDistance(tx,ty,0.98f,0f,ex,ey); return Math.min(disc,Math.max((ex-0.98f)*ty-(tx-0.98f)*ey>0f?-wedgeDistance:wedgeDistance,ex-tx)); }
      // A disc of radius 0.95 minus a disc of radius 0.78 shifted 0.36 along x, with max(a, −b)
      // acting as subtraction.
      case SYMBOL_CRESCENT_MOON: return Math.max(length(x,y)-0.95f,-(length(x-0.36f,y)-0.78f));
      // Reuses the crescent on coordinates shifted by 0.2 and divided by 0.78, then multiplies
      // back by 0.78 to stay in outer units. The star has radius 0.3 at (0.56, 0), with its axes
      // swapped so it sits a quarter turn from the default star.
      case SYMBOL_CRESCENT_STAR: { float sx=(x+0.2f)/0.78f,sy=y/0.78f,moon=Math.max(length(sx,sy)-0.95f,-(length(sx-0.36f,sy)-0.78f))*0.78f,star=regularPolygonDistance(-y/0.3f,(x-0.56f)/0.3f,5,1f)*0.3f; return Math.min(moon,star); }
      // Union of two boxes with half-sizes 0.29×0.96 and 0.96×0.29.
      case SYMBOL_CROSS: return Math.min(roundedBoxDistance(x,y,0.29f,0.96f),roundedBoxDistance(x,y,0.96f,0.29f));
      // The crossbar is centred at y = −0.36, off the centre of the upright.
      case SYMBOL_CROSS_LATIN: return Math.min(roundedBoxDistance(x,y,0.17f,0.96f),roundedBoxDistance(x,0.36f+y,0.62f,0.17f));
      // Rotates by 45° (0.70710677 is √2/2) to build two diagonal bars. Their union is intersected
      // with a 0.96 box, which cuts the bar ends square at the symbol bounds.
      case SYMBOL_SALTIRE: { float rx=x*0.70710677f,ry=y*0.70710677f,sum=rx+ry; return Math.max(Math.min(roundedBoxDistance(rx-ry,sum,0.2f,1.4f),roundedBoxDistance(sum,-x*0.70710677f+ry,0.2f,1.4f)),roundedBoxDistance(x,y,0.96f,0.96f)); }
      // Works in the first quadrant via abs. t, clamped to [−1, 1], moves the nearest point along
      // the edge from (0, 0.72) at t = −1 to (0.98, 0) at t = 1. 1.4788 is 0.98² + 0.72², and the
      // final test reduces to ax/0.98 + ay/0.72 < 1 for inside.
      case SYMBOL_DIAMOND: { float ax=Math.abs(x),ay=Math.abs(y),t=((0.72f-2f*ay)*0.72f-MathUtil.scaledDifference(ax,2f,0.98f,0.98f))/1.4788f; if(t<-1f)t=-1f; else if(t>1f)t=1f; float qx=ax-(t+1f)*0.49f,qy=ay-(1f-t)*0.36f,d=(float)Math.sqrt(qy*qy+qx*qx); return ay*0.98f+ax*0.72f-0.7056f<0f?-d:d; }
      // 1.7320508 is √3. When ax + k > 0, the point is reflected across the slanted edge so only
      // one edge needs measuring. That edge is then clamped to length 1.6974097, twice the
      // 0.8487049 half-width, and the sign of ay gives inside or outside.
      case SYMBOL_TRIANGLE: { float ax=Math.abs(x)-0.8487049f,ay=-(y-0.25f)+0.49f,k=1.7320508f*ay; if(ax+k>0f){float ry=(-1.7320508f*ax-ay)*0.5f;ax=(ax-k)*0.5f;ay=ry;} float qx=ax-(ax<-1.6974097f?-1.6974097f:ax>0f?0f:ax),d=(float)Math.sqrt(ay*ay+qx*qx); return ay>0f?-d:d; }
      case SYMBOL_CHEVRON: return polygonDistance(x,y,hexagonVertices);
      case SYMBOL_BAR: return roundedBoxDistance(x,y,0.97f,0.22f);
      // The body is y > −0.94 with |x| < 0.8. For ny below 0, min(ny, …) keeps the point inside;
      // above it, the outline follows the lens of two circles of radius 0.976 centred at x =
      // ±0.176, which meet at ny = 0.96.
      case SYMBOL_SHIELD: { float body=Math.max(-0.94f-y,Math.abs(x)-0.8f),ny=y-0.02f,point=Math.min(ny,Math.max(length(x-0.176f,ny),length(0.176f+x,ny))-0.976f); return Math.max(body,point); }
      // Unions the heptagon, a band at y = 0.66 and three balls. It then subtracts three holes of
      // radius 0.075 at x = 0.44, 0 and −0.44 on the band, and a thin slot at y = 0.43.
      case SYMBOL_CROWN: { float sq=polygonDistance(x,y,heptagonVertices),band=roundedBoxDistance(x,y-0.66f,0.8f,0.2f),points=Math.min(length(x+0.78f,y+0.6f)-0.13f,Math.min(length(x,y+0.8f)-0.14f,length(x-0.78f,y+0.6f)-0.13f)),d=Math.min(Math.min(sq,band),points); for(int i=-1;i<=1;i++) d=Math.max(d,-(length(x+i*0.44f,y-0.66f)-0.075f)); return Math.max(d,-roundedBoxDistance(x,y-0.43f,0.9f,0.035f)); }
      // Shifts y by 0.06, unions a tall box with a wider box centred at ny = −0.56, and cuts two
      // notches into that wider box. It then subtracts a doorway (a box plus a circle) and a
      // narrow slot.
      case SYMBOL_TOWER: { float ny=y+0.06f,sq=Math.min(roundedBoxDistance(x,ny-0.3f,0.52f,0.62f),roundedBoxDistance(x,ny+0.56f,0.74f,0.27f)),merlon=Math.min(roundedBoxDistance(x+0.25f,ny+0.73f,0.12f,0.13f),roundedBoxDistance(x-0.25f,ny+0.73f,0.12f,0.13f)),door=Math.min(roundedBoxDistance(x,ny-0.74f,0.2f,0.2f),length(x,ny-0.54f)-0.2f); return Math.max(Math.max(Math.max(sq,-merlon),-door),-roundedBoxDistance(x,ny+0.02f,0.07f,0.15f)); }
      // Combines a rim of half-thickness 0.1 at radius 0.86, a hub of radius 0.19, and one spoke
      // from the origin to (0.86, 0) in the folded sector. That single spoke repeats for all 6..32
      // spokes (default 16), with thickness taken from LayoutMath.widthForCount.
      case SYMBOL_WHEEL: { int spokes=clampedSymbolCount(SYMBOL_WHEEL,count>0?count:16); float r=length(x,y),rim=Math.abs(r-0.86f)-0.1f,hub=r-0.19f,n=spokes,step=PI2/n,raw=(float)Math.atan2(x,-y),sector=(raw<0f?raw+PI2:raw)%step; double mirrored=sector>step*0.5f?step-sector:sector; float tx=r*(float)Math.cos(mirrored),ty=r*(float)Math.sin(mirrored),spokeWidth=LayoutMath.widthForCount(0.5f,n,0.06f,0.03f); return Math.min(rim,Math.min(hub,segmentDistance(tx,ty,0f,0f,0.86f,0f)-spokeWidth)); }
      // Teeth are boxes centred at radius 0.8 in the folded sector, unioned with a disc of radius
      // 0.7, minus a hole of radius 0.3. Tooth half-width is at most 0.17 and sin(half)·0.434;
      // with 20 teeth that gives ≈ 0.068.
      case SYMBOL_GEAR: { int teeth=clampedSymbolCount(SYMBOL_GEAR,count>0?count:10); float radius=length(x,y),step=PI2/teeth,raw=(float)Math.atan2(x,-y),sector=(raw<0f?raw+PI2:raw)%step,half=0.5f*step; double mirrored=sector>half?step-sector:sector; float gear=Math.max(Math.min(radius-0.7f,roundedBoxDistance((float)Math.cos(mirrored)*radius-0.8f,(float)Math.sin(mirrored)*radius,0.17f,Math.min(0.17f,(float)Math.sin(half)*0.7f*0.62f))),-(radius-0.3f)); return gear; }
      case SYMBOL_SWORD: { float blade=polygonDistance(x,y,pentagonVertices),guard=roundedBoxDistance(x,y-0.42f,0.46f,0.075f),grip=roundedBoxDistance(x,y-0.66f,0.065f,0.18f),pommel=length(x,y-0.88f)-0.1f,d=Math.min(Math.min(blade,guard),Math.min(grip,pommel)); return d; }
      // A disc of radius 0.86 minus an offset disc of radius 0.76 forms the curved blade. To it
      // are added a short segment near (−0.6, 0.74), a diagonal segment from (−0.3, −0.3) to
      // (0.78, 0.78), and a box turned 45° centred at (−0.36, −0.36).
      case SYMBOL_HAMMER_SICKLE: { float d=Math.max(length(x-0.05f,y+0.02f)-0.86f,0.76f-length(x+0.1945f,y+0.072f)),hx=segmentDistance(x,y,-0.46f,0.6f,-0.76f,0.88f)-0.105f,hy=segmentDistance(x,y,-0.3f,-0.3f,0.78f,0.78f)-0.09f,hx2=x+0.36f,hy2=y+0.36f; double angle=0.7853982f; float cos=(float)Math.cos(angle),sin=(float)Math.sin(angle),head=roundedBoxDistance(hx2*cos-hy2*sin,hy2*cos+hx2*sin,0.31f,0.18f); return Math.min(Math.min(d,hx),Math.min(hy,head)); }
      // Covers SYMBOL_CIRCLE and any unknown id.
      default: return length(x,y)-0.96f;
    }
  }

  // Color band index at (x, y) for a background pattern; x runs from 0 to aspect, y from 0 to 1.
  public static int symbolPattern(float x, float y, int symbol, float aspect) { int maxBand=2; float u=x/aspect; switch(symbol){case 1: return y<0.5f?0:1; case 2: return y<1f/3f?0:y<2f/3f?1:maxBand; case 3: return u<0.5f?0:1; case 4: return u<1f/3f?0:u<2f/3f?1:maxBand; case 5: return y<0.25f||y>=0.75f?0:1; case 6: return Math.abs(u-0.5f)<0.25f?1:0; case 7: return ((int)Math.min(6,y*7f))&1; case 8: { float off=aspect*0.375f; return Math.abs(x-off)<0.075f||Math.abs(y-0.5f)<0.075f?1:0; } case 9: { float off=aspect*0.375f,dx=Math.abs(x-off),dy=Math.abs(y-0.5f); return dx<0.065f||dy<0.065f?2:dx<0.13f||dy<0.13f?1:0; } case 10: return Math.abs(x-aspect*0.5f)<0.1f||Math.abs(y-0.5f)<0.1f?1:0; case 11: { float n=(float)Math.sqrt(aspect*aspect+1f),left=Math.abs(x-aspect*y)/n,right=Math.abs(x-aspect*(1f-y))/n; return left<0.1f||right<0.1f?1:0; } case 12: return u+y<1f?0:1; case 13: { float d=(u+y-1f)/(float)Math.sqrt(1f/(aspect*aspect)+1f); if(Math.abs(d)<0.16f)return 1; return d<0f?0:2; } case 14: return x<aspect*0.5f*(1f-2f*Math.abs(y-0.5f))?2:y<0.5f?0:1; case 15: { float t=1f-2f*Math.abs(y-0.5f); return x<aspect*0.34f*t?3:y<1f/3f?0:y<2f/3f?1:maxBand; } case 16: return u<1f/3f?0:y<0.5f?1:maxBand; case 17: return u<0.44f&&y<0.54f?1:0; case 18: return (u<0.5f)!=(y<0.5f)?1:0; case 19: return x<0.11f||x>aspect-0.11f||y<0.11f||y>0.89f?1:0; case 20: { float sy=y*9f; return x<MathUtil.mix(1f,Math.abs(sy-(float)Math.floor(sy)-0.5f)*2f,0.12f,aspect*0.28f)?0:1; } case 21: return (int)Math.floor((Math.atan2(y-0.5f,x-aspect*0.5f)+3.141592653589793)/6.283185307179586*32.0)&1; default: return 0; } }
  /**
   * Returns one more than the highest band symbolPattern gives for the same number. Cases 2, 4, 9,
   * 13, 14 and 16 reach band 2, case 15 reaches band 3, and case 0 only ever returns 0.
   */
  // The names the flag editor uses: a pattern's colour band (region) at a point and the number of bands,
  // and a symbol's x/y extents.
  public static int colorIndexAt(float x, float y, int symbol, float aspect) { return symbolPattern(x, y, symbol, aspect); }
  public static int regionAt(float x, float y, int symbol, float aspect) { return symbolPattern(x, y, symbol, aspect); }
  public static int regionCount(int symbol) { return symbolLayerCount(symbol); }
  public static void getExtents(float[] out, int symbol) { fillSymbolScale(out, symbol); }
  public static int symbolLayerCount(int symbol) { switch(symbol){case 0: return 1; case 2: case 4: case 9: case 13: case 14: case 16: return 3; case 15: return 4; default: return 2; } }
  /**
   * Stars with 5, 6 or 8 points get their own names; other star counts share one name, and
   * SYMBOL_CIRCLE and unknown ids fall back to the circle name.
   */
  public static String symbolResourceName(int symbol, int subtype) { switch(symbol){case SYMBOL_RING: return "flag_symbol_ring"; case SYMBOL_STAR: return subtype==5?"flag_symbol_star5":subtype==6?"flag_symbol_star6":subtype==8?"flag_symbol_star8":"flag_symbol_star"; case SYMBOL_STAR_RING: return "flag_symbol_star_ring"; case SYMBOL_SUN: return "flag_symbol_sun"; case SYMBOL_CROSS: return "flag_symbol_cross"; case SYMBOL_CROSS_LATIN: return "flag_symbol_cross_latin"; case SYMBOL_SALTIRE: return "flag_symbol_saltire"; case SYMBOL_CRESCENT_MOON: return "flag_symbol_crescent"; case SYMBOL_CRESCENT_STAR: return "flag_symbol_crescent_star"; case SYMBOL_DIAMOND: return "flag_symbol_diamond"; case SYMBOL_TRIANGLE: return "flag_symbol_triangle"; case SYMBOL_CHEVRON: return "flag_symbol_chevron"; case SYMBOL_BAR: return "flag_symbol_bar"; case SYMBOL_SHIELD: return "flag_symbol_shield"; case SYMBOL_CROWN: return "flag_symbol_crown"; case SYMBOL_TOWER: return "flag_symbol_tower"; case SYMBOL_WHEEL: return "flag_symbol_wheel"; case SYMBOL_GEAR: return "flag_symbol_gear"; case SYMBOL_SWORD: return "flag_symbol_sword"; case SYMBOL_HAMMER_SICKLE: return "flag_symbol_hammer_sickle"; default: return "flag_symbol_circle"; } }
  /**
   * Non-radial symbols always give 0; radial ones are clamped, so a gear with 3 becomes 6 and a
   * sun with 40 becomes 32.
   */
  public static int clampedSymbolCount(int symbol, int count){if(!isRadialSymbol(symbol))return 0;return Math.max(minSymbolCount(symbol),Math.min(maxSymbolCount(symbol),count));}
  /**
   * Returns 0 for non-radial symbols, matching clampedSymbolCount.
   */
  public static int minSymbolCount(int symbol){return symbol==SYMBOL_STAR?4:symbol==SYMBOL_STAR_RING?3:symbol==SYMBOL_SUN||symbol==SYMBOL_WHEEL||symbol==SYMBOL_GEAR?6:0;}
  public static int maxSymbolCount(int symbol){return symbol==SYMBOL_STAR?12:symbol==SYMBOL_STAR_RING?20:symbol==SYMBOL_SUN||symbol==SYMBOL_WHEEL?32:symbol==SYMBOL_GEAR?20:0;}
  /**
   * These are the only symbols whose count argument changes the shape.
   */
  public static boolean isRadialSymbol(int symbol){return symbol==SYMBOL_STAR||symbol==SYMBOL_STAR_RING||symbol==SYMBOL_SUN||symbol==SYMBOL_WHEEL||symbol==SYMBOL_GEAR;}
  /**
   * Writes x and y scales to out[0] and out[1]. The starting y = 0.8 survives only for
   * CRESCENT_STAR and TRIANGLE, while unlisted symbols get 1×1.
   */
  public static void fillSymbolScale(float[] out, int symbol){float x=1f,y=0.8f; switch(symbol){case SYMBOL_CRESCENT_STAR:break; case SYMBOL_SWORD:x=0.48f;y=1f;break; case SYMBOL_DIAMOND:case SYMBOL_CHEVRON:y=0.74f;break; case SYMBOL_TRIANGLE:x=0.9f;break; case SYMBOL_BAR:y=0.24f;break; case SYMBOL_SHIELD:x=0.82f;y=1f;break; case SYMBOL_CROWN:x=0.82f;y=0.94f;break; case SYMBOL_TOWER:x=0.76f;y=0.92f;break; default:y=1f;break;} out[0]=x;out[1]=y;}
  public static float length(float x, float y){return (float)Math.sqrt(x*x+y*y);}
  /**
   * Projects P onto AB and clamps t to [0, 1]. A zero-length segment gives t = 0, so the result is
   * the distance to A with no division by zero.
   */
  public static float segmentDistance(float px, float py, float ax, float ay, float bx, float by){float dx=px-ax,dy=py-ay,vx=bx-ax,vy=by-ay,d=vx*vx+vy*vy,t=d>0f?(dx*vx+dy*vy)/d:0f;if(t<0f)t=0f;else if(t>1f)t=1f; dx-=vx*t; dy-=vy*t; return (float)Math.sqrt(dx*dx+dy*dy);}
  /**
   * Box with half-sizes hx, hy centred at the origin. Outside, the result is the Euclidean
   * distance to the box; inside, it is the larger negative axis overlap. No radius is subtracted,
   * so corners stay sharp.
   */
  public static float roundedBoxDistance(float x, float y, float hx, float hy){float qx=Math.abs(x)-hx,qy=Math.abs(y)-hy,aqx=Math.max(qx,0f),aqy=Math.max(qy,0f); return (float)Math.sqrt(aqx*aqx+aqy*aqy)+Math.min(Math.max(qx,qy),0f);}
  // Signed distance to a closed polygon given as x, y pairs; the sign flips for each edge crossed (even-odd rule).
  public static float polygonDistance(float x, float y, float[] vertices){int n=vertices.length/2; float dx=x-vertices[0],dy=y-vertices[1],d=dx*dx+dy*dy,sign=1f; for(int i=0,j=n-1;i<n;j=i++){float aix=vertices[2*i],aiy=vertices[2*i+1],ajx=vertices[2*j],ajy=vertices[2*j+1],ex=ajx-aix,ey=ajy-aiy,wx=x-aix,wy=y-aiy,len=ex*ex+ey*ey,t=len>0f?(wx*ex+wy*ey)/len:0f; if(t<0f)t=0f; else if(t>1f)t=1f; dx=wx-ex*t; dy=wy-ey*t; d=Math.min(d,dx*dx+dy*dy); if(((y>=aiy)&(y<ajy)&(ex*wy>ey*wx))||(!(y>=aiy)&!(y<ajy)&!(ex*wy>ey*wx)))sign=-sign;} return sign*(float)Math.sqrt(d);}
  // Signed distance to a star with the given number of points, folded into one mirrored sector.
  public static float regularPolygonDistance(float x, float y, int sides, float outerRadius){float apothem=outerRadius*(sides==4?0.4f:sides==5?0.382f:sides==6?0.577f:0.47f),sector=PI2/sides,angle=(float)Math.atan2(x,-y),r=length(x,y); angle=(angle<0f?angle+PI2:angle)%sector; float half=0.5f*sector; if(angle>half)angle=sector-angle; float sx=(float)Math.cos(angle)*r,sy=r*(float)Math.sin(angle),ex=(float)Math.cos(half)*apothem,ey=apothem*(float)Math.sin(half); float d=segmentDistance(sx,sy,outerRadius,0f,ex,ey); return (ex-outerRadius)*sy-(sx-outerRadius)*ey>0f?-d:d;}
}
