/*
 * Builds a tree of formatted text blocks from BBCode-style markup, keyed by the tag names in
 * tagNames. A ParserState carries all mutable state for one parse: formatting depth counters, a
 * font-size stack, the block being filled, and paired block/list stacks whose bottom entry is
 * rootBlocks. Text gathers in a caller's buffer and goes through flushText, appendText or
 * appendSeparator, which create TextNodes stamped with the current formatting. finishBlock trims
 * blank edges and attaches the block to the current list only when visible text remains, so empty
 * paragraphs never reach rootBlocks.
 */
package app.render;

import app.core.ArmyPlansScreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class BbcodeParser {
   /**
    * Top-level blocks; every ParserState pushes this list as the first entry of its listStack, so
    * blocks added with no nesting land here.
    */
   public final ArrayList rootBlocks;
   public static final String[] tagNames = new String[]{
     "h1", "h2", "h3", "b", "i", "u", "strike", "s", "color", "url", "list", "olist", "*", "img", "hr",
     "quote", "spoiler", "code", "noparse", "center", "right", "left", "size", "font", "table", "tr", "td",
     "th", "p", "sup", "sub"
   };

   public BbcodeParser() {
      this.rootBlocks = new ArrayList();
   }

   /**
    * One run of text with its formatting fixed at creation; size is -1 when no font size was
    * active.
    */
   public static final class TextNode {
      public final String text;
      public final boolean bold;
      public final boolean italic;
      public final boolean underline;
      public final boolean strike;
      public final int size;
      public final boolean code;

      public TextNode(String text, boolean bold, boolean italic, boolean underline, boolean strike, int size, boolean code) {
         this.text = text;
         this.bold = bold;
         this.italic = italic;
         this.underline = underline;
         this.strike = strike;
         this.size = size;
         this.code = code;
      }
   }

   /**
    * A paragraph-like unit. appendSeparator treats type 0, 4 and 7 as line-separated and every
    * other type as space-joined.
    */
   public static final class BlockElement {
      public final int type;
      public final ArrayList nodes;
      public int indent;
      public final ArrayList children;
      public String url;
      public int size;
      public int orderedIndex;
      public int depth;
      public boolean hasBreak;

      public BlockElement(int type) {
         this.nodes = new ArrayList();
         this.indent = 0;
         this.children = new ArrayList();
         this.type = type;
      }

      // True when at least one node holds visible text.
      public final boolean hasText() {
         Iterator it = this.nodes.iterator();

         TextNode node;
         // Skips newline nodes and whitespace-only nodes; for nodes ["\n", "  ", "a"] it returns
         // true at "a", and an empty list returns false.
         do {
            if (!it.hasNext()) {
               return false;
            }

            node = (TextNode)it.next();
         } while("\n".equals(node.text) || node.text.trim().isEmpty());

         return true;
      }
   }

   /**
    * Formatting is tracked as depth counters and tested with > 0 in createNode, so a node stays
    * formatted while any enclosing tag of that kind is still open.
    */
   public static final class ParserState {
      public final String tagName;
      public final String lowerTagName;
      public int boldDepth;
      public int italicDepth;
      public int underlineDepth;
      public int strikeDepth;
      public int codeDepth;
      public BlockElement currentBlock;
      public int tableDepth = 0;
      public int currentColor = -1;
      public final ArrayList<Integer> fontSizes = new ArrayList<>();
      public int indentLevel = 0;
      public final ArrayList<BlockElement> blockStack = new ArrayList<>();
      /**
       * Paired with blockStack: popBlockStack removes one entry from each, and it does nothing
       * when blockStack is empty, so the rootBlocks entry at the bottom is never removed.
       */
      public final ArrayList<List<BlockElement>> listStack = new ArrayList<>();
      /**
       * While this is non-empty, flushText discards text that would otherwise start a new block.
       */
      public final ArrayList<int[]> openRanges = new ArrayList<>();

      public ParserState(String name, BbcodeParser owner) {
         this.tagName = name;
         this.lowerTagName = name.toLowerCase(Locale.ROOT);
         this.listStack.add(owner.rootBlocks);
      }

      public final void addBlock(BlockElement block) {
         ((List)ArmyPlansScreen.getFromEnd(this.listStack, 1)).add(block);
      }

      public final void appendText(BlockElement block, String text, boolean raw) {
         // A limit of -1 keeps trailing empty strings, so "a\n" becomes ["a", ""] and yields a
         // text node followed by a newline node; empty segments add only their separators.
         String[] lines = text.split("\n", -1);

         for(int i = 0; i < lines.length; ++i) {
            if (i > 0) {
               block.nodes.add(new TextNode("\n", false, false, false, false, -1, false));
            }

            if (!lines[i].isEmpty()) {
               // With raw set, the line takes the current formatting through createNode; otherwise
               // it is plain with size -1.
               block.nodes.add(raw ? this.createNode(lines[i]) : new TextNode(lines[i], false, false, false, false, -1, false));
            }
         }

      }

      // Trims blank nodes from both ends and keeps the block only if text remains.
      public final void finishBlock() {
         BlockElement block = this.currentBlock;
         if (block != null) {
            // The block is detached before trimming, so a block with no text is dropped rather
            // than left current.
            this.currentBlock = null;

            // Drops trailing newline or whitespace-only nodes; for ["\n", " a", "  "], "  " goes
            // here and "\n" goes in the next loop, leaving " a".
            while(!block.nodes.isEmpty() && ("\n".equals(((TextNode)ArmyPlansScreen.getFromEnd(block.nodes, 1)).text) || ((TextNode)ArmyPlansScreen.getFromEnd(block.nodes, 1)).text.trim().isEmpty())) {
               block.nodes.remove(block.nodes.size() - 1);
            }

            while(!block.nodes.isEmpty() && ((TextNode)block.nodes.get(0)).text.trim().isEmpty()) {
               block.nodes.remove(0);
            }

            if (block.hasText()) {
               this.addBlock(block);
            }
         }

      }

      /**
       * The buffer is always emptied, so text rejected below is lost rather than kept for later.
       */
      public final void flushText(StringBuilder buffer) {
         if (buffer.length() != 0) {
            String text = buffer.toString();
            buffer.setLength(0);
            if (this.currentBlock == null) {
               if (text.trim().isEmpty()) {
                  return;
               }

               if (!this.openRanges.isEmpty()) {
                  return;
               }

               // A new block is type 0 at the current indent, and leading spaces are stripped
               // (tabs are not); text added to an existing block is kept verbatim.
               this.currentBlock = new BlockElement(0);
               this.currentBlock.indent = this.indentLevel;

               int i;
               for(i = 0; i < text.length() && text.charAt(i) == ' '; ++i) {
               }

               text = text.substring(i);
            }

            this.currentBlock.nodes.add(this.createNode(text));
         }
      }

      public final void appendSeparator() {
         BlockElement block = this.currentBlock;
         if (block == null) {
            return;
         }

         ArrayList nodes = block.nodes;
         // For line-separated types a second separator after a newline ends the block, so two
         // breaks in a row split paragraphs; other types get a single space between runs.
         boolean lastBreak = !nodes.isEmpty() && "\n".equals(((TextNode)ArmyPlansScreen.getFromEnd(nodes, 1)).text);
         if (block.type != 0 && block.type != 4 && block.type != 7) {
            if (!nodes.isEmpty() && !lastBreak) {
               nodes.add(new TextNode(" ", false, false, false, false, -1, false));
            }
         } else if (lastBreak) {
            this.finishBlock();
         } else if (!nodes.isEmpty()) {
            nodes.add(new TextNode("\n", false, false, false, false, -1, false));
         }
      }

      public final void popBlockStack() {
         if (!this.blockStack.isEmpty()) {
            this.blockStack.remove(this.blockStack.size() - 1);
            this.listStack.remove(this.listStack.size() - 1);
         }
      }

      public final TextNode createNode(String text) {
         // The size comes from the entry fontSizes yields through getFromEnd, or -1 when no size
         // is open.
         return new TextNode(text, this.boldDepth > 0, this.italicDepth > 0, this.underlineDepth > 0, this.strikeDepth > 0, this.fontSizes.isEmpty() ? -1 : ((Integer)ArmyPlansScreen.getFromEnd(this.fontSizes, 1)).intValue(), this.codeDepth > 0);
      }
   }
}
