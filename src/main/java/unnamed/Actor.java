/*
 * Runs a small bytecode interpreter that drives every scripted object in a level: each Actor keeps
 * a program counter into the shared script byte array loaded from a resource, plus its own
 * position, bounds, animation state and 60 local registers. Every tick, sortActors runs each
 * queued actor's execute, which decodes instructions until one yields (false) or ends the actor
 * (true, slot cleared). It then bubble-sorts the run order by priority plus worldY. Globals live
 * in statics: the register file, the actors table, the actorOrder queue, the cacheKeys hashes and
 * the save buffer. startGame must run first; loadLevel swaps script and assets, reloading only
 * those whose cached key changed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Extends Engine so view, screen, tile, text and sheet statics are used unqualified; instance
 * fields hold one scripted object's state, statics hold the world all objects share.
 */
public class Actor extends Engine {
   /**
    * Decoded opcode of the instruction in progress; static because only one actor decodes at a
    * time, inside execute.
    */
   private static short opcode;
   // one bit per operand: a set bit means the operand names a register
   private static int flagBits;
   /**
    * Whole script block for the current level; also used as a writable data table by extended
    * opcodes 16 and 196, so changes last until the next loadScript.
    */
   public static byte[] script;
   /**
    * Number of actor slots handed out so far; spawnActor appends while this is below 149, and
    * collision scans walk ids 0 to actorCount-1.
    */
   public static int actorCount;
   /**
    * Indexed by actor id (equal to objectId); a null entry is a free slot that spawnActor may
    * reuse.
    */
   public static Actor[] actors;
   /**
    * Number of leading actorOrder entries that sortActors runs and sorts and that queueActor
    * searches.
    */
   public static int activeCount;
   /**
    * Run order of actor ids for the tick; entries of -9999 and ids whose actor is null are
    * skipped.
    */
   public static short[] actorOrder;
   /**
    * Upper bound on bubble-sort passes for one tick; zeroed at the start of sortActors, so only
    * extended opcode 79 run during that tick enables sorting.
    */
   public static short sortPasses;
   public static Level level;
   public static String textFileName = "text.txt";
   /**
    * Asset names set by extended opcodes 4, 3, 8, 78, 90, 63 and 64 and consumed by loadLevel; for
    * several of them the string "*" means none.
    */
   public static String spriteName;
   public static String secondSpriteName;
   public static String scriptName;
   public static String imageName;
   public static String layerName;
   public static String altSpriteName;
   public static String tileSetName;
   public static String tileSetAltName;
   /**
    * Hash codes of the last loaded assets: 0 sprite sheet, 1 second sheet, 2 script name, 5 tile
    * set, 6 alt tile set, 7 script index, 8 alt sprite, 9 text file; -1 means nothing loaded,
    * which forces a load.
    */
   public static int[] cacheKeys;
   /**
    * Per-actor cell size used by scaleX/scaleY and tile math; copied from cellWidth/cellHeight at
    * construction and recomputed by extended opcode 19.
    */
   public short tileWidth;
   public short tileHeight;
   /**
    * Three rotating slot numbers: sortActors swaps savedSlot with sceneSlot and paint swaps
    * otherSlot with savedSlot, so the three always stay a permutation of 0, 1, 2.
    */
   public static int savedSlot;
   public static int sceneSlot;
   public static int otherSlot;
   /**
    * First two bytes of the script resource, stored as read.
    */
   public static byte scriptMajor;
   public static byte scriptMinor;
   /**
    * Global registers: operand slots 0-59 map to entries 0-59 and slots 120-127 to entries 60-67.
    */
   public static int[] registers = new int[68];
   /**
    * Save buffer written as record 1 of the record store; extended opcodes 40 and 41 treat it as
    * 250 little-endian 16-bit values at index*2.
    */
   public static byte[] saveData = new byte[500];
   public static Random random = new Random();
   public static boolean cameraDirty;
   public static short sceneTimer;
   /**
    * Set by another actor's extended opcode 10; the next sortActors visit nulls the slot without
    * running the actor.
    */
   public boolean removed;
   /**
    * Byte offset into script of the next instruction; it persists between ticks, so execution
    * resumes after the yielding instruction.
    */
   public int pc;
   /**
    * Single-level return address set by conditional calls and opcode 20; -1 means no call pending,
    * in which case opcode 21 ends the actor.
    */
   private int callReturn;
   /**
    * Position recorded by opcode 13 and jumped back to by opcode 14.
    */
   private int labelPos;
   /**
    * Result register for compares, collision scans, tile probes and arithmetic; opcodes 31-34
    * branch on it.
    */
   private int accumulator;
   private short loopIndex;
   /**
    * Offset from the base frame of the current animation step, a multiple of framesPerStep.
    */
   private short cycleOffset;
   private byte frameTimer;
   /**
    * 1 when the last computeBounds call found the actor drawable; extended opcode 81 copies it
    * into the accumulator.
    */
   private byte visibleFlag;
   /**
    * 0 places the actor in world coordinates relative to the view; any other value is a
    * screen-fixed mode set by extended opcode 19.
    */
   private byte modeFlag;
   /**
    * -1 exempts the actor from view culling in sortActors; a positive value widens the culling
    * margin by that many cells.
    */
   public byte layer;
   private short lastFrame;
   private int jumpTarget;
   private short frameIndex;
   /**
    * Pixel position; spawnActor sets worldX to -1, which keeps the actor from being culled until
    * it is placed.
    */
   public short worldX;
   public short worldY;
   /**
    * Added to worldY as the sort key; extended opcode 92 sets it in steps of 1000, so a band
    * outranks any Y difference under 1000 pixels.
    */
   public int priority;
   /**
    * Bounding box in world pixels, set by setFrame, animate and the draw helpers, and used for
    * culling and collision tests.
    */
   public short left;
   public short right;
   public short top;
   public short bottom;
   private short drawX;
   private short drawY;
   /**
    * Fixed-point position with 7 fractional bits; worldX is always taken as preciseX >> 7.
    */
   public int preciseX;
   public int preciseY;
   /**
    * worldY at the last flat snap in alignToTile, so a flat snap runs once per Y; -1 after a slope
    * snap.
    */
   private short lastSnapY;
   /**
    * Tile codes under the actor, filled by updateTile.
    */
   private short tileCode;
   private short tileCodeAlt;
   /**
    * Pixel offset inside the current tile; moveBy keeps it in [0, tileWidth) by stepping tileCol.
    */
   private short tileColOffset;
   private short tileRowOffset;
   private short tileCol;
   private short tileRow;
   /**
    * Per-actor registers for operand slots 60-119; other actors reach them through slots 128 and
    * up.
    */
   private int[] localRegisters = new int[60];
   /**
    * Actor found by the last collision scan, spawn or extended opcode 33; operand slots 128 and up
    * address its locals, and -1 means none.
    */
   private short targetActor;
   /**
    * Actor tested by extended opcode 68; spawnActor sets it to the spawner's objectId and extended
    * opcode 76 can change it.
    */
   private short targetIndex;
   public short objectId;
   /**
    * Direction of the last animate call; a change restarts the cycle.
    */
   private boolean flipped;
   /**
    * Screen offset that centres the grid in screen-fixed modes; added to the world position when
    * drawing.
    */
   private short spriteOffsetX;
   private short spriteOffsetY;
   /**
    * Round-robin start for collision scans, so repeated scans from one actor report different
    * overlapping actors in turn.
    */
   private short scanCursor;

   /**
    * Creates actor 0 and loads script 0 so the first tick starts at offset 0; setting every
    * cacheKeys entry to -1 makes the first loadLevel load all assets. Always returns true.
    */
   public static boolean startGame(String name) {
      // Temporary one-slot table; resetActors below replaces it with the full 150-slot table.
      actors = new Actor[1];
      actors[0] = new Actor(0, (short)0);
      loadScript(0, 0);
      viewX = 0;
      viewY = 0;
      resetActors();
      cacheKeys = new int[10];

      for(int i = 0; i < 10; ++i) {
         cacheKeys[i] = -1;
      }

      Engine.initEngine();
      savedSlot = 0;
      sceneSlot = 1;
      otherSlot = 2;
      // Runs the first tick at once, so actor 0's opening instructions execute before the game
      // loop takes over.
      sortActors();
      GameState.started = true;
      return true;
   }

   /**
    * Reads the script at position index from the combined resource and returns false on an I/O
    * error. After the two version bytes comes a table of three-byte entries, each holding an
    * offset counted from the table start, and the arithmetic below relies on readLength consuming
    * three bytes.
    */
   public static boolean loadScript(int index, int flags) {
      // Asks for collection before allocating the new script array, while the old one is still
      // referenced only by the static.
      System.gc();
      System.gc();
      System.gc();
      InputStream stream = openResource("/allscripts1.bin");

      try {
         scriptMajor = (byte)stream.read();
         scriptMinor = (byte)stream.read();
         // Skips to entry index; for index 2 that is 6 bytes into the table.
         stream.skip(index * 3);
         // The read consumed three more bytes, so skipping offset - 3 - index*3 lands exactly
         // offset bytes after the table start.
         stream.skip(readLength(stream) - 3 - index * 3);
         int length = readLength(stream);
         // One byte between the length and the script body is skipped.
         stream.skip(1L);
         script = new byte[length];
         readFully(stream, script, 0, length);
         stream.close();
      } catch(IOException e) {
         return false;
      }

      System.gc();
      System.gc();
      System.gc();
      return true;
   }

   /**
    * Gives a fresh 150-slot table whose only actor is id 0 at pc 0, queued as the only entry, so
    * any previous actors are dropped.
    */
   public static void resetActors() {
      actorOrder = new short[150];
      activeCount = 1;
      actorCount = 1;
      actors = new Actor[150];
      actors[0] = new Actor(0, (short)0);
      actorOrder[0] = 0;
   }

   /**
    * Redraws the loading screen synchronously: serviceRepaints blocks until the paint is done, and
    * the 10 ms sleep lets it show. Does nothing unless paintEnabled, which extended opcode 230
    * sets and the loaders clear.
    */
   public static void repaintProgress(int progress) {
      if(paintEnabled) {
         Engine.progress = progress;
         CGame.gameState.repaint();
         CGame.gameState.serviceRepaints();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }

      }
   }

   /**
    * Switches to script levelIndex and reloads only the assets whose names hash differently from
    * cacheKeys, using names set earlier by script opcodes. The progress values are the loading bar
    * steps. Afterwards the actor table holds only a fresh actor 0.
    */
   public void loadLevel(int levelIndex, int caller) {
      scrollStepX = 0;
      scrollStepY = 0;
      scrollDeltaX = 0;
      scrollDeltaY = 0;
      noTiles = false;
      loading = true;
      repaintProgress(0);
      pendingX = 0;
      result = -1;
      // The script block is reused when the same index is requested again; if loading fails, the
      // method returns at once.
      if(levelIndex != cacheKeys[7]) {
         if(!loadScript(levelIndex, 0)) {
            return;
         }

         cacheKeys[7] = levelIndex;
      }

      repaintProgress(20);
      GameState.state = 2;
      // Drops every actor, the order queue and the tile and layer data before the big loads so
      // their memory can be reclaimed.
      actorCount = 0;
      actors = new Actor[1];
      actors[0] = new Actor(0, (short)0);
      actorOrder = null;
      tileData = null;
      layerData = null;
      System.gc();
      System.gc();
      repaintProgress(5);
      if(scriptName != null) {
         int scriptKey = scriptName.hashCode();
         int textKey = textFileName.hashCode();
         // Same script name and text file: the existing Level is reset instead of rebuilt; the
         // second constructor argument tells Level whether only the text changed.
         if(scriptKey == cacheKeys[2] && textKey == cacheKeys[9]) {
            level.reset();
         } else {
            level = null;
            System.gc();
            level = new Level(scriptName, scriptKey == cacheKeys[2]);
            repaintProgress(40);
            // Text is reloaded only when the Engine has text buffers to fill.
            if(textCapacities != null && textCapacities.length > 0) {
               loadText(textFileName);
            }

            cacheKeys[2] = scriptKey;
            cacheKeys[9] = textKey;
         }
      }

      repaintProgress(80);
      if(hasSprites) {
         int tileSetKey = tileSetName.hashCode();
         int tileSetAltKey = -1;
         // "*" or null means no alternate tile set, recorded as key -1.
         if(tileSetAltName != null && !tileSetAltName.equals("*")) {
            tileSetAltKey = tileSetAltName.hashCode();
         }

         // The tile-set sheet is reloaded only when either name changed; the layer is loaded in
         // any case.
         if(tileSetKey != cacheKeys[5] || tileSetAltKey != cacheKeys[6]) {
            String sheetPath = "/" + tileSetName + ".png";
            String altPath = null;
            if(hasAltSprite) {
               altPath = "/" + tileSetAltName + ".png";
            }

            spriteSheet = loadSheet(sheetPath, altPath);
         }

         cacheKeys[5] = tileSetKey;
         cacheKeys[6] = tileSetAltKey;
         loadLayer(layerName, 1, 0);
      } else {
         spriteSheet = null;
         cacheKeys[5] = -1;
         cacheKeys[6] = -1;
      }

      repaintProgress(85);
      int spriteKey = -1;
      int secondKey = -1;
      int altKey = -1;
      String mapName;
      // The map layer comes from imageName unless it is null or "*", else from the sprite sheet's
      // name.
      if(imageName != null && !imageName.equals("*")) {
         mapName = imageName;
      } else {
         mapName = spriteName;
      }

      // A missing or "*" sprite name means a level without tiles. spriteName is cleared at the end
      // of this method, so a later load that is not preceded by extended opcode 4 also runs
      // without tiles.
      if(spriteName != null && !spriteName.equals("*")) {
         spriteKey = spriteName.hashCode();
         noTiles = false;
      } else {
         noTiles = true;
      }

      if(secondSpriteName != null) {
         secondKey = secondSpriteName.hashCode();
      }

      if(altSpriteName != null) {
         altKey = altSpriteName.hashCode();
      }

      // Marks that the main sheet changed, so the second sheet, whose mask comes from it, is
      // rebuilt even when its own name is unchanged.
      int sheetReloaded = 0;
      if(spriteKey != cacheKeys[0] || altKey != cacheKeys[8]) {
         tileSheet = null;
         System.gc();
         if(!noTiles) {
            if(altSpriteName != null) {
               tileSheet = loadSheet("/" + spriteName + ".png", "/" + altSpriteName + ".png");
            } else {
               tileSheet = loadSheet("/" + spriteName + ".png", null);
            }
         }

         cacheKeys[0] = spriteKey;
         cacheKeys[8] = altKey;
         sheetReloaded = 1;
      }

      repaintProgress(90);
      if(!noTiles) {
         if(loadLayer(mapName, 0, 0)) {
            rebuildView();
            // Columns per sheet row; for a 256-pixel-wide sheet with 16-pixel cells, tileCols is
            // 16.
            tileCols = tileSheet.getWidth() / cellWidth;
            if(hasSprites) {
               spriteCols = spriteSheet.getWidth() / cellWidth;
            }
         }
      } else {
         // Without tiles the world is a 100 by 100 grid of 16-pixel cells, so scrolling and
         // placement still have bounds.
         cellWidth = 16;
         cellHeight = 16;
         scrollCols = 100;
         scrollRows = 100;
         mapCols = 100;
         mapRows = 100;
         rebuildView();
      }

      if(secondSpriteName != null && !secondSpriteName.equals("*")) {
         if(secondKey != cacheKeys[1] || sheetReloaded != 0) {
            String maskPath = null;
            // The mask for the second sheet is the alternate sprite when set, otherwise the main
            // sprite sheet.
            if(altSpriteName == null && spriteName != null && !spriteName.equals("*")) {
               maskPath = "/" + spriteName + ".png";
            } else if(altSpriteName != null) {
               maskPath = "/" + altSpriteName + ".png";
            }

            altSheet = loadSheet("/" + secondSpriteName + ".png", maskPath);
            altCols = altSheet.getWidth() / cellWidth;
            // Total cells in the second sheet; a 64x32 sheet with 16-pixel cells gives altCols 4
            // and altCount 4*32/16 = 8.
            altCount = altCols * altSheet.getHeight() / cellHeight;
         }
      } else {
         altCols = 0;
         altCount = 0;
      }

      cacheKeys[1] = secondKey;
      // A one-pixel-wide main sheet is discarded and treated as no sheet.
      if(tileSheet != null && tileSheet.getWidth() == 1) {
         tileSheet = null;
      }

      repaintProgress(95);
      if(!noTiles) {
         Engine.loadTiles();
      } else {
         Engine.tileImages = null;
         Engine.tileMasks = null;
         Engine.tileData = null;
      }

      repaintProgress(97);
      // The table built above is replaced again, so only the new actor 0 survives; its layer of -1
      // keeps it from ever being culled.
      resetActors();
      Engine.beginFrame();
      actors[0].layer = -1;
      ready = false;
      drawn = false;
      // Clears the pending key value also written by extended opcode 195.
      lastKey = 65535;
      repaintProgress(100);
      spriteName = null;
      altSpriteName = null;
      loading = false;
      paintEnabled = false;
   }

   /**
    * A new actor starts at script offset pc with the current map cell size; callReturn and
    * targetActor start at -1, meaning no pending call and no target.
    */
   public Actor(int pc, short objectId) {
      this.pc = pc;
      this.tileWidth = (short)cellWidth;
      this.tileHeight = (short)cellHeight;
      this.targetActor = -1;
      this.callReturn = -1;
      this.objectId = objectId;
   }

   /**
    * Runs one tick: executes every queued actor in actorOrder order, then bubble-sorts the queue
    * by priority plus worldY, scrolls if needed and rotates the slots. Actors that return true
    * from execute are freed.
    */
   public static void sortActors() {
      short first = 0;
      short second = 0;
      Engine.beginFrame();
      sortPasses = 0;
      // The tick counter is raised before any script runs; opcode 17 compares stored values
      // against it.
      ++GameState.tickCount;

      for(int i = 0; i < activeCount; ++i) {
         short id = actorOrder[i];
         if(id != -9999 && actors[id] != null) {
            // A removed actor is freed here without running its script again.
            if(actors[id].removed) {
               actors[id] = null;
            } else {
               byte actorLayer = actors[id].layer;
               // Off-view culling applies only to actors that have a layer, a position and a
               // frame; others always run.
               if(actorLayer != -1 && actors[id].worldX != -1 && actors[id].frameIndex != -1) {
                  int marginY = 0;
                  int marginX = 0;
                  if(actors[id].layer > 0) {
                     // A positive layer widens the visible area by that many cells on each side;
                     // layer 2 with 16-pixel cells gives a 32-pixel margin.
                     marginX = actorLayer * cellWidth;
                     marginY = actorLayer * cellHeight;
                  }

                  // An actor lying wholly outside the widened view does not run this tick, so its
                  // script is frozen until it is back in view.
                  if(actors[id].right < viewX - marginX || actors[id].left > viewX + viewW + marginX || actors[id].top > viewY + viewH + marginY || actors[id].bottom < viewY - marginY) {
                     continue;
                  }
               }

               if(actors[id].execute(id)) {
                  actors[id] = null;
               }
            }
         }
      }

      // Any request above 99 passes means sort until a pass makes no swap; 9999 is beyond any
      // reachable need for 150 entries.
      if(sortPasses > 99) {
         sortPasses = 9999;
      }

      int sorted = 0;

      // Bubble sort ascending by priority + worldY; it ends early once a full pass makes no swap.
      for(int pass = 0; pass < sortPasses && sorted == 0; ++pass) {
         sorted = 1;
         int last = activeCount - 1;

         for(int j = 0; j < last; ++j) {
            int firstPos = j;
            boolean skipped;
            // Skips entries whose actor is null; j is advanced too, so the outer loop does not
            // revisit those positions.
            do {
               skipped = false;
               if(firstPos > last) {
                  break;
               }

               first = actorOrder[firstPos];
               if(actors[first] == null) {
                  skipped = true;
                  ++firstPos;
                  ++j;
               }
            } while(skipped);

            if(firstPos > last) {
               break;
            }

            // The compared pair is the first live entry and the next live entry after it, so a
            // null gap does not stop adjacent live actors from being ordered.
            int secondPos = firstPos + 1;
            do {
               skipped = false;
               if(secondPos > last) {
                  break;
               }

               second = actorOrder[secondPos];
               if(actors[second] == null) {
                  skipped = true;
                  ++secondPos;
                  ++j;
               }
            } while(skipped);

            if(secondPos > last) {
               break;
            }

            if(actors[first].priority + actors[first].worldY > actors[second].priority + actors[second].worldY) {
               actorOrder[firstPos] = second;
               actorOrder[secondPos] = first;
               sorted = 0;
            }
         }
      }

      // The view scroll is applied only for tiled levels with a pending camera change.
      if(!noTiles && cameraDirty) {
         Engine.applyScroll();
      }

      // Swaps savedSlot and sceneSlot, then points the Engine's record slot at the new sceneSlot
      // after clearing key events 0-31.
      int slot = savedSlot;
      savedSlot = sceneSlot;
      sceneSlot = slot;
      Engine.clearKeyEvents(0, 31);
      Engine.setRecordSlot(sceneSlot);
   }

   /**
    * Reads a zero-terminated string and leaves pc just after the terminator. Each byte becomes one
    * char; bytes above 127 are sign-extended, so they map to chars near 0xFFFF instead of Latin-1.
    */
   public String readString() {
      StringBuffer buffer = new StringBuffer();

      while(script[this.pc] != 0) {
         buffer.append((char)script[this.pc++]);
      }

      ++this.pc;
      return buffer.toString();
   }

   /**
    * Reads a signed byte operand (-128 to 127). When the lowest flag bit is set, the value is a
    * register slot and is replaced by that register. The shift makes the next operand use the next
    * bit, so operands must be read in script order.
    */
   private int readByte() {
      int value = script[this.pc++];
      if((flagBits & 1) != 0) {
         value = this.resolveOperand(value);
      }

      flagBits >>= 1;
      return value;
   }

   private int readShort() {
      // Little-endian with the high byte sign-extended: bytes 0x34 0x12 give 0x1234, bytes 0xFF
      // 0xFF give -1.
      int value = script[this.pc + 1] << 8 | script[this.pc] & 255;
      this.pc += 2;
      if((flagBits & 1) != 0) {
         value = this.resolveOperand(value);
      }

      flagBits >>= 1;
      return value;
   }

   private int readInt() {
      // Little-endian 32-bit value; only the top byte's sign matters after the shifts.
      int value = ((script[this.pc + 3] << 8 | script[this.pc + 2] & 255) << 8 | script[this.pc + 1] & 255) << 8 | script[this.pc] & 255;
      this.pc += 4;
      if((flagBits & 1) != 0) {
         value = this.resolveOperand(value);
      }

      flagBits >>= 1;
      return value;
   }

   private int readUnsignedShort() {
      // Used for absolute script offsets; bytes 0xFF 0xFF give 65535 rather than -1, and a
      // register value is masked the same way.
      return this.readShort() & 0xffff;
   }

   // slots 0-59 and 120-127 are global, 60-119 local, 128+ the target actor's locals
   private int resolveOperand(int slot) {
      // The mask turns a negative slot byte such as -128 into 128. Slot 125 reads registers[65]
      // and slot 130 reads localRegisters[2] of targetActor; with no target, a null actor or a
      // slot above 187, the exception yields 0.
      slot &= 255;
      if(slot < 60) {
         return registers[slot];
      } else if(slot < 120) {
         return this.localRegisters[slot - 60];
      } else {
         if(slot < 128) {
            slot -= 120;
            return registers[slot + 60];
         } else {
            try {
               return actors[this.targetActor].localRegisters[slot - 128];
            } catch (Exception e) {
               return 0;
            }
         }
      }
   }

   /**
    * Mirror of resolveOperand for writes; a write to a missing target actor or to a slot above 187
    * is dropped.
    */
   private void writeOperand(int slot, int value) {
      slot &= 255;
      if(slot < 60) {
         registers[slot] = value;
      } else if(slot < 120) {
         this.localRegisters[slot - 60] = value;
      } else if(slot < 128) {
         slot -= 120;
         registers[slot + 60] = value;
      } else {
         try {
            actors[this.targetActor].localRegisters[slot - 128] = value;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Converts script units to fixed-point pixels. One unit is tileWidth/64 pixels: with tileWidth
    * 16, value 4 gives 128, exactly one pixel after >> 7.
    */
   public int scaleX(int value) {
      return value * this.tileWidth << 1;
   }

   public int scaleY(int value) {
      return value * this.tileHeight << 1;
   }

   /**
    * Inverse of scaleY: fixed-point 2048 (16 pixels) with tileHeight 16 gives 1024/16 = 64 units,
    * one tile.
    */
   public int toRow(int value) {
      return (value >> 1) / this.tileHeight;
   }

   public int toCol(int value) {
      return (value >> 1) / this.tileWidth;
   }

   /**
    * Code of the tile containing pixel (x, y); indexes outside the map give 127, which isBlocked
    * treats as solid. Division truncates toward zero, so -1 to -15 map to column 0 with 16-pixel
    * tiles.
    */
   public int tileCodeAt(int x, int y) {
      int index = tileIndex(x / this.tileWidth, y / this.tileHeight);
      return index < tileCount && index >= 0?tileCodes[index]:127;
   }

   /**
    * Bounds come from the Level's per-frame offset and size around worldX/worldY, so position must
    * be current before calling.
    */
   private void setFrame(short frame) {
      this.frameIndex = frame;
      this.left = (short)(this.worldX + level.offsetLeft(this.frameIndex));
      this.top = (short)(this.worldY + level.offsetTop(this.frameIndex));
      this.right = (short)(this.left + level.widthOf(this.frameIndex));
      this.bottom = (short)(this.top + level.heightOf(this.frameIndex));
   }

   /**
    * Returns false until ready is set by extended opcode 82. In world mode the draw point is
    * relative to the view and the box must overlap the view; in screen modes there is no culling.
    */
   private boolean computeBounds() {
      this.visibleFlag = 0;
      if(!ready) {
         return false;
      } else {
         if(this.modeFlag == 0) {
            this.drawX = (short)(this.worldX - viewX);
            this.drawY = (short)(this.worldY - viewY);
            if(this.left > viewX + viewW) {
               return false;
            }

            if(this.top > viewY + viewH) {
               return false;
            }

            if(this.right < viewX) {
               return false;
            }

            if(this.bottom < viewY) {
               return false;
            }
         } else {
            this.drawX = (short)(this.worldX + this.spriteOffsetX);
            this.drawY = (short)(this.worldY + this.spriteOffsetY);
         }

         this.visibleFlag = 1;
         return true;
      }
   }

   private void drawFrame() {
      if(this.computeBounds()) {
         // The first argument tells the Engine the coordinates are screen-fixed.
         Engine.drawSprite(this.modeFlag != 0, this.frameIndex, this.drawX, this.drawY);
         drawn = true;
      }

   }

   /**
    * Draws text or another Engine item at the actor's position after setting its bounds. Only kind
    * 4 widens the bounds by the text size; for other kinds the box collapses to the anchor point,
    * so visibility depends on that point alone.
    */
   private void drawAligned(int kind, int alignX, int alignY, int textIndex, int style) {
      this.left = this.right = this.worldX;
      this.top = this.bottom = this.worldY;
      if(kind == 4) {
         int width = Engine.textWidth(textIndex);
         switch(alignX) {
         case 0:
            this.right += width;
         case 1:
            this.left -= width >> 1;
            this.right += width >> 1;
            break;
         case 2:
            this.left -= width;
            break;
         default:
            break;
         }

         int height = Engine.textHeight(textIndex);
         switch(alignY) {
         case 0:
            this.bottom += height;
            this.top -= height >> 1;
            this.bottom += height >> 1;
            break;
         case 1:
            this.top -= height >> 1;
            this.bottom += height >> 1;
            break;
         case 2:
            this.top -= height;
            break;
         default:
            break;
         }
      }

      if(this.computeBounds()) {
         Engine.drawSpriteText(this.modeFlag != 0, kind, this.drawX, this.drawY, alignX, alignY, textIndex, style);
         drawn = true;
      }
   }

   /**
    * Draws a width by height box whose anchor sits at the actor's position: anchor 0 puts the left
    * or top edge there, 1 centres it, 2 puts the right or bottom edge there. With worldX 100,
    * width 30 and anchorX 1, the box spans 85 to 115.
    */
   private void drawAnchored(short kind, short width, short height, short anchorX, short anchorY) {
      short savedX = this.worldX;
      short savedY = this.worldY;
      this.left = this.right = this.worldX;
      this.top = this.bottom = this.worldY;
      if(anchorX == 1) {
         this.left -= width >> 1;
      } else if(anchorX == 2) {
         this.left -= width;
      }

      this.right = (short)(this.left + width);
      if(anchorY == 1) {
         this.top -= height >> 1;
      } else if(anchorY == 2) {
         this.top -= height;
      }

      this.bottom = (short)(this.top + height);
      // Moves the actor to the box corner only while computeBounds runs, so drawX/drawY are the
      // top-left corner; the position is restored below but the bounds keep the box for later
      // collision tests.
      this.worldX = this.left;
      this.worldY = this.top;
      if(this.computeBounds()) {
         Engine.drawSpriteBox(this.modeFlag != 0, kind, this.drawX, this.drawY, width, height);
         drawn = true;
      }

      this.worldX = savedX;
      this.worldY = savedY;
   }

   /**
    * Rotates otherSlot with savedSlot and draws the scene from the slot just handed over; it
    * shares savedSlot with the swap in sortActors.
    */
   public static void paint(Graphics graphics) {
      int slot = otherSlot;
      otherSlot = savedSlot;
      savedSlot = slot;
      Engine.setDrawSlot(otherSlot);
      Engine.drawScene(graphics, level);
   }

   /**
    * Moves by script units. The fixed-point position is updated first, and the whole-pixel change
    * is then applied to the bounds and tile offsets. With 16-pixel tiles, offset 15 and a 3-pixel
    * move right, the offset becomes 18, then 2 with tileCol + 1. moveBy(0, 0) only resyncs after
    * preciseX/Y were changed directly.
    */
   public void moveBy(int dx, int dy) {
      if(dx != 0) {
         this.preciseX += this.scaleX(dx);
      }

      if(dy != 0) {
         this.preciseY += this.scaleY(dy);
      }

      short oldX = this.worldX;
      this.worldX = (short)(this.preciseX >> 7);
      // Old minus new, so subtracting it shifts each edge by the actual movement.
      short shiftX = (short)(oldX - this.worldX);
      this.left -= shiftX;
      this.right -= shiftX;
      short oldY = this.worldY;
      this.worldY = (short)(this.preciseY >> 7);
      short shiftY = (short)(oldY - this.worldY);
      this.top -= shiftY;
      this.bottom -= shiftY;
      this.tileColOffset -= shiftX;

      while(this.tileColOffset < 0) {
         this.tileColOffset += this.tileWidth;
         --this.tileCol;
      }

      while(this.tileColOffset >= this.tileWidth) {
         this.tileColOffset -= this.tileWidth;
         ++this.tileCol;
      }

      this.tileRowOffset -= shiftY;

      while(this.tileRowOffset < 0) {
         this.tileRowOffset += this.tileHeight;
         --this.tileRow;
      }

      while(this.tileRowOffset >= this.tileHeight) {
         this.tileRowOffset -= this.tileHeight;
         ++this.tileRow;
      }

      this.updateTile();
   }

   /**
    * Refreshes tileCode and tileCodeAlt from the map; only in world mode with tiles, otherwise
    * both keep their old values.
    */
   public void updateTile() {
      if(this.modeFlag == 0) {
         if(!noTiles) {
            int index = tileIndex(this.tileCol, this.tileRow);
            // An out-of-map position reads tile 0's code instead of failing.
            if(index >= tileCount || index < 0) {
               index = 0;
            }

            this.tileCodeAlt = this.tileCode = (short)tileCodes[index];
            // On the last pixel row of a tile, tileCode is taken from the tile below, mapCols tiles
            // further on, while tileCodeAlt keeps the current tile.
            if(this.tileRowOffset >= this.tileHeight - 1) {
               int below = index + mapCols;
               if(below >= tileCount || below < 0) {
                  below = 0;
               }

               this.tileCode = (short)tileCodes[below];
            }

         }
      }
   }

   /**
    * A positive code asks whether tileCode equals it (1 or 0). Otherwise codes 127 and up are
    * solid, codes up to 5 are slopes, 0 over a flat or high tile is free, and codes 6 to 126 are
    * free. A negative code treats slopes as free.
    */
   public int isBlocked(int code) {
      if(code > 0) {
         return code == this.tileCode?1:0;
      } else if(this.tileCode == 0 && (this.tileCodeAlt == 0 || this.tileCodeAlt >= 5)) {
         return 0;
      } else if(this.tileCode >= 127) {
         return 1;
      } else if(this.tileCode <= 5) {
         if(code < 0) {
            return 0;
         } else {
            // Slope surface height at this column: half the column offset, less a quarter tile.
            // With tileHeight 16, column offset 8 and alt 2, the threshold is 4 - 4 = 0, so every
            // row counts as blocked.
            int slope = this.tileColOffset >> 1;
            int quarter = this.tileHeight >> 2;
            switch(this.tileCodeAlt) {
            case 1:
               // Shape 1 is shape 2 raised by half a tile, hence the fall-through.
               slope += this.tileHeight >> 1;
            case 2:
               return slope - quarter > this.tileRowOffset?0:1;
            case 3:
               // Shape 3 slopes the other way: with tileHeight 16 and column offset 8, rows 8 and
               // below are blocked.
               return this.tileHeight - slope - quarter > this.tileRowOffset?0:1;
            case 4:
               return (this.tileHeight >> 1) - slope - quarter > this.tileRowOffset?0:1;
            default:
               return 1;
            }
         }
      } else {
         return 0;
      }
   }

   /**
    * Loads record 1 of the record store into saveData and returns true. Returns false when the
    * store is absent or empty or a call fails, with saveData possibly unchanged. Progress steps
    * show only if paintEnabled.
    */
   public static boolean readSave() {
      loading = true;
      repaintProgress(0);
      repaintProgress(5);
      repaintProgress(10);
      repaintProgress(15);

      RecordStore store;
      int numRecords;
      try {
         // The false argument opens only an existing store, so a first run without a save fails
         // here.
         store = RecordStore.openRecordStore("Elocom", false);
         numRecords = store.getNumRecords();
      } catch (Exception e) {
         loading = false;
         return false;
      }

      if(numRecords == 0) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

         loading = false;
         return false;
      } else {
         try {
            // Copies the record into the start of the fixed 500-byte buffer.
            store.getRecord(1, saveData, 0);
            repaintProgress(80);
         } catch (Exception e) {
            loading = false;
            return false;
         }

         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            loading = false;
            return false;
         }

         repaintProgress(85);
         repaintProgress(90);
         repaintProgress(95);
         loading = false;
         paintEnabled = false;
         return true;
      }
   }

   /**
    * Writes all 500 bytes of saveData as the store's only record and returns whether that
    * succeeded. The store is deleted first, so the new store normally starts empty.
    */
   public static boolean writeSave() {
      RecordStore store = null;
      loading = true;
      repaintProgress(0);
      repaintProgress(5);
      repaintProgress(10);
      repaintProgress(15);

      boolean saved;
      try {
         try {
            // Deleting an absent store throws; that is ignored so the create below still runs.
            RecordStore.deleteRecordStore("Elocom");
         } catch (Exception e) {
         }

         store = RecordStore.openRecordStore("Elocom", true);
         // After a successful delete the count is 0 and addRecord creates id 1, the id readSave
         // reads; setRecord runs only if the delete failed and records remain.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, saveData, 0, saveData.length);
         } else {
            store.addRecord(saveData, 0, saveData.length);
         }

         saved = true;
         repaintProgress(80);
      } catch (Exception e) {
         saved = false;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      repaintProgress(85);
      repaintProgress(90);
      repaintProgress(95);
      loading = false;
      paintEnabled = false;
      return saved;
   }

   /**
    * Centres the actor horizontally in tileCol: with tileWidth 16 and tileCol 3, the offset is 8,
    * worldX is 56 and preciseX is 7168. Clearing frameIndex keeps it from being culled until a
    * frame is set.
    */
   private void initTileX() {
      this.frameIndex = -1;
      this.tileColOffset = (short)(this.tileWidth >> 1);
      this.worldX = (short)(this.tileCol * this.tileWidth + this.tileColOffset);
      this.preciseX = this.worldX << 7;
   }

   private void initTileY() {
      this.frameIndex = -1;
      this.tileRowOffset = (short)(this.tileHeight >> 1);
      this.worldY = (short)(this.tileRow * this.tileHeight + this.tileRowOffset);
      this.preciseY = this.worldY << 7;
   }

   /**
    * Creates an actor running from startPc in the highest free slot below actorCount, or appends
    * one while fewer than 149 slots exist; when full it does nothing and targetActor stays -1. The
    * new actor becomes this actor's target, so operand slots 128 and up reach its locals at once.
    */
   public void spawnActor(int startPc, int priority) {
      this.targetActor = -1;

      // The loop does not stop at the first hit, so the last free slot found is used.
      for(int i = 0; i < actorCount; ++i) {
         if(actors[i] == null) {
            this.targetActor = (short)i;
         }
      }

      if(this.targetActor == -1) {
         if(actorCount >= 149) {
            return;
         }

         this.targetActor = (short)actorCount;
         actorOrder[this.targetActor] = this.targetActor;
         ++actorCount;
      }

      actors[this.targetActor] = new Actor(startPc, this.targetActor);
      // worldX -1 marks the child as not yet placed, which exempts it from culling.
      actors[this.targetActor].worldX = -1;
      actors[this.targetActor].targetIndex = this.objectId;
      actors[this.targetActor].priority = priority;
      this.queueActor(this.targetActor);
   }

   /**
    * Adds id to the run order unless present, reusing the first entry whose actor has been freed
    * before growing activeCount.
    */
   public void queueActor(int id) {
      for(int i = 0; i < activeCount; ++i) {
         if(actorOrder[i] == id) {
            return;
         }
      }

      for(int i = 0; i < activeCount; ++i) {
         short other = actorOrder[i];
         if(other >= 0 && actors[other] == null) {
            actorOrder[i] = (short)id;
            return;
         }
      }

      actorOrder[activeCount++] = (short)id;
   }

   /**
    * Snaps the actor vertically to the ground. On a slope tile, the row offset moves to the slope
    * surface for the current column. Otherwise worldY moves to the bottom pixel row of the nearest
    * tile, once per Y.
    */
   private void alignToTile() {
      if(this.tileCodeAlt <= 4 && this.tileCodeAlt > 0 && this.tileCode < 127 || this.tileCode <= 4 && this.tileCode > 0) {
         // For shape 2 the target row is half the column offset; with column offset 10 it is row
         // 5.
         int target = this.tileColOffset >> 1;
         switch(this.tileCodeAlt) {
         case 1:
            // Shape 1 normally sits half a tile lower than shape 2, but on a tile's last row with
            // solid or code-4 ground below it snaps to the full tile height, the next tile's top.
            if(this.tileCode != 4 && this.tileCode < 127 || this.tileRowOffset != this.tileHeight - 1) {
               target += this.tileHeight >> 1;
               break;
            }

            target = this.tileHeight;
            break;
         case 2:
            break;
         case 3:
            if(this.tileCode != 2 && this.tileCode < 127 || this.tileRowOffset != this.tileHeight - 1) {
               target = this.tileHeight - target - 1;
               break;
            }

            target = this.tileHeight;
            break;
         case 4:
            target = (this.tileHeight >> 1) - target;
            break;
         default:
            // Flat codes put the actor one row down, except code 5, which keeps the current row.
            target = this.tileRowOffset + 1;
            if(this.tileCode == 5) {
               target = this.tileRowOffset;
            }
            break;
         }

         // Moves by whole pixels in fixed point; moveBy(0, 0) then recomputes worldY, bounds and
         // tile row.
         this.preciseY += target - this.tileRowOffset << 7;
         this.moveBy(0, 0);
         this.lastSnapY = -1;
         return;
      }

      if(this.worldY == this.lastSnapY) {
         return;
      }

      // With tileHeight 16, any worldY from 40 to 55 gives (worldY - 8)/16 = 2 and a target of 47;
      // worldY 40 has overshoot -7 and moves down 7 pixels.
      int overshoot = this.worldY - ((this.worldY - (this.tileHeight >> 1)) / this.tileHeight * this.tileHeight + this.tileHeight - 1);
      this.preciseY -= overshoot << 7;
      this.moveBy(0, 0);
      this.lastSnapY = this.worldY;
   }

   /**
    * Places the actor at (x, y) relative to the view (world mode) or the screen. Anchor bits 0-1
    * shift x by half or all of the width, bits 2-3 shift y the same way. With anchor 5 on a
    * 176x208 screen, (0, 0) becomes (88, 104).
    */
   private void placeAt(int x, int y, int anchor) {
      switch(anchor & 3) {
      case 1:
         if(this.modeFlag == 0) {
            x += viewW >> 1;
            break;
         }

         x += screenW >> 1;
         break;
      case 2:
      case 3:
         if(this.modeFlag == 0) {
            x += viewW;
            break;
         }

         x += screenW;
         break;
      default:
         break;
      }

      switch(anchor & 12) {
      case 4:
         if(this.modeFlag == 0) {
            y += viewH >> 1;
            break;
         }

         y += screenH >> 1;
         break;
      case 8:
      case 12:
         if(this.modeFlag == 0) {
            y += viewH;
            break;
         }

         y += screenH;
         break;
      default:
         break;
      }

      if(this.modeFlag == 0) {
         x += viewX;
         y += viewY;
      }

      // The sprite offset is subtracted because drawing adds it back, so the drawn point lands on
      // (x, y).
      this.worldX = (short)(x - this.spriteOffsetX);
      this.worldY = (short)(y - this.spriteOffsetY);
      this.preciseX = this.worldX << 7;
      this.preciseY = this.worldY << 7;
      // Tile data is set by division and remainder, so an actor already at 0 in a zero tile size
      // keeps its old tile fields.
      if(this.tileWidth > 0 && this.tileHeight > 0) {
         this.tileCol = (short)(this.worldX / this.tileWidth);
         this.tileRow = (short)(this.worldY / this.tileHeight);
         this.tileColOffset = (short)(this.worldX % this.tileWidth);
         this.tileRowOffset = (short)(this.worldY % this.tileHeight);
      }

   }

   /**
    * Reads five operands: base frame, step count, frames per step, delay (negative for reverse)
    * and a draw mask. Draws the current step's frames, then advances the cycle when the delay
    * expires. The actor's bounds become the union of the frames drawn, all zero if the mask draws
    * none.
    */
   public void animate(boolean flag) {
      short minLeft = 0;
      short maxRight = 0;
      short minTop = 0;
      short maxBottom = 0;
      short baseFrame = (short)this.readByte();
      short frameCount = (short)this.readByte();
      short framesPerStep = (short)this.readByte();
      int boundsSet = 0;
      boolean reverse = false;
      int delay = this.readByte();
      if(delay < 0) {
         reverse = true;
         delay = -delay;
      }

      // A new base or direction restarts the delay and the cycle; an expired timer only restarts
      // the delay.
      if(baseFrame != this.lastFrame || this.flipped != reverse || this.frameTimer <= 0) {
         this.frameTimer = (byte)delay;
         if(baseFrame != this.lastFrame || this.flipped != reverse) {
            // Reverse play starts from the last step; with 3 steps of 2 frames, offset 4.
            this.cycleOffset = reverse?(short)((frameCount - 1) * framesPerStep):(short)0;
         }
      }

      this.flipped = reverse;
      int mask = this.readByte();
      this.lastFrame = baseFrame;
      short frame = (short)(this.cycleOffset + baseFrame);
      --this.frameTimer;
      // Base 10, 3 steps, 2 frames per step and delay 4 shows frames 10-11 for four calls, then
      // 12-13 and 14-15, then wraps.
      if(this.frameTimer == 0) {
         if(reverse) {
            this.cycleOffset -= framesPerStep;
         } else {
            this.cycleOffset += framesPerStep;
         }
      }

      if(this.cycleOffset >= frameCount * framesPerStep) {
         this.cycleOffset = 0;
      }

      if(this.cycleOffset < 0) {
         this.cycleOffset = (short)((frameCount - 1) * framesPerStep);
      }

      for(int i = 0; i < framesPerStep; ++i) {
         // Mask bit i selects whether frame i of the step is drawn and counted in the bounds.
         if((mask & 1) == 1) {
            this.setFrame(frame);
            this.drawFrame();
            if(boundsSet == 0) {
               minLeft = this.left;
               maxRight = this.right;
               minTop = this.top;
               maxBottom = this.bottom;
               boundsSet = 1;
            } else {
               if(minLeft > this.left) {
                  minLeft = this.left;
               }

               if(maxRight < this.right) {
                  maxRight = this.right;
               }

               if(minTop > this.top) {
                  minTop = this.top;
               }

               if(maxBottom < this.bottom) {
                  maxBottom = this.bottom;
               }
            }
         }

         ++frame;
         mask >>>= 1;
      }

      this.left = minLeft;
      this.right = maxRight;
      this.top = minTop;
      this.bottom = maxBottom;
   }

   /**
    * Runs this actor's script from pc until an instruction yields (false: resume there next tick)
    * or ends it (true: sortActors frees the slot). index is the actor's id as passed by
    * sortActors.
    */
   public boolean execute(int index) {
      try {
         // Local copies of the tile size used by tile probes; refreshed after extended opcode 19
         // changes it.
         short cellW = this.tileWidth;
         short cellH = this.tileHeight;

         while(true) {
            // The top two bits select operand flags and the low six the opcode; byte 0x98 decodes
            // as opcode 24 with flag value 2.
            opcode = script[this.pc++];
            // Value 1 means no register operands, 2 becomes -1, whose arithmetic shifts keep every
            // bit set so every operand resolves, and 3 reads an explicit bit mask.
            flagBits = (opcode & 192) >> 6;
            opcode &= 63;
            if(flagBits == 1) {
               flagBits = 0;
            } else if(flagBits == 2) {
               flagBits = -1;
            } else if(flagBits == 3) {
               // Mask 0x05 marks the first and third operands read through
               // readByte/readShort/readInt as registers.
               flagBits = script[this.pc++] & 255;
            }

            switch(opcode) {
            case 0:
               // The actor is done; returning true makes sortActors free its slot.
               System.gc();
               System.gc();
               return true;
            case 1:
               this.setFrame((short)this.readByte());
               this.drawFrame();
               return false;
            case 2:
               return false;
            case 3:
               this.setFrame((short)this.readByte());
               this.drawFrame();
               continue;
            case 4: {
               // Register destinations are read straight from script, so they use no flag bit;
               // only value operands do.
               byte reg = script[this.pc++];
               this.accumulator = this.resolveOperand(reg) + 1;
               this.writeOperand(reg, this.accumulator);
               continue;
            }
            case 5:
               this.tileCol = (short)this.readShort();
               this.tileRow = (short)this.readShort();
               // Places the actor at the centre of the given tile.
               this.initTileX();
               this.initTileY();
               continue;
            case 6:
               this.moveBy(this.readByte(), this.readByte());
               continue;
            case 7: {
               // Probe offsets are in script units, converted to whole pixels.
               short offsetX = (short)(this.scaleX(this.readByte()) >> 7);
               short offsetY = (short)(this.scaleY(this.readByte()) >> 7);
               int frame = this.readByte();
               int anchor = this.readByte();
               // Anchor 5 probes from the actor's position, so no frame is needed to set bounds.
               if(frame != -1 && anchor != 5) {
                  this.setFrame((short)frame);
               }

               short probeX;
               short probeY;
               switch(anchor) {
               case 0:
                  probeX = (short)((this.left + this.right >> 1) + offsetX);
                  probeY = (short)((this.top + this.bottom >> 1) + offsetY);
                  break;
               case 1:
                  probeX = (short)(offsetX + this.left);
                  probeY = (short)(offsetY + this.bottom);
                  break;
               case 2:
                  probeX = (short)(offsetX + this.right);
                  probeY = (short)(offsetY + this.bottom);
                  break;
               case 3:
                  probeX = (short)((this.left + this.right >> 1) + offsetX);
                  probeY = (short)(offsetY + this.top);
                  break;
               case 4:
                  probeX = (short)((this.left + this.right >> 1) + offsetX);
                  probeY = (short)(offsetY + this.bottom);
                  break;
               case 5:
                  probeX = (short)(offsetX + this.worldX);
                  probeY = (short)(offsetY + this.worldY);
                  break;
               default:
                  probeX = this.worldX;
                  probeY = this.worldY;
                  break;
               }

               // Screen-fixed actors are converted to world coordinates before reading the map.
               if(this.modeFlag != 0) {
                  probeX += viewX + this.spriteOffsetX;
                  probeY += viewY + this.spriteOffsetY;
               }

               int tile = tileIndex(probeX / cellW, probeY / cellH);
               if(tile < tileCount && tile >= 0) {
                  this.accumulator = tileCodes[tile];
                  continue;
               }

               // Probes outside the map read as 127, the solid code.
               this.accumulator = 127;
               continue;
            }
            // Finds the next actor whose bounds overlap this one, edges inclusive, starting after
            // scanCursor and wrapping; a hit sets accumulator 1 and targetActor.
            case 8: {
               int frame = this.readByte();
               if(frame != -1) {
                  this.setFrame((short)frame);
               }

               this.accumulator = 0;
               this.targetActor = -1;

               for(int i = 0; i < actorCount; ++i) {
                  ++this.scanCursor;
                  if(this.scanCursor >= actorCount) {
                     this.scanCursor = 0;
                  }

                  if(actors[this.scanCursor] != null && actors[this.scanCursor] != this && !actors[this.scanCursor].removed && actors[this.scanCursor].left <= this.right && actors[this.scanCursor].right >= this.left && actors[this.scanCursor].top <= this.bottom && actors[this.scanCursor].bottom >= this.top) {
                     this.accumulator = 1;
                     this.targetActor = this.scanCursor;
                     break;
                  }
               }
               continue;
            }
            case 9:
               // Java evaluates the destination byte before readInt, so the 32-bit value follows
               // the register byte.
               this.writeOperand(script[this.pc++], this.readInt());
               continue;
            case 10:
               this.jumpTarget = this.readUnsignedShort();
               this.pc = this.jumpTarget;
               continue;
            case 11:
               // The relative offset is a signed byte counted from the offset byte itself: offset
               // 5 at position p continues at p + 5.
               this.pc += script[this.pc];
               this.jumpTarget = this.pc;
               continue;
            case 13:
               this.labelPos = this.pc;
               continue;
            case 14:
               this.pc = this.labelPos;
               continue;
            // Calls the target when a held flag equals 1, or equals 0 when the flag number is
            // negated; callReturn keeps only one level, so nested calls overwrite it.
            case 15: {
               int flag = this.readByte();
               this.jumpTarget = this.readUnsignedShort();
               int expected = 1;
               if(flag < 0) {
                  expected = 0;
                  flag = -flag;
               }

               if(GameState.heldFlags[flag] == expected) {
                  this.callReturn = this.pc;
                  this.pc = this.jumpTarget;
               }
               continue;
            }
            // A positive flag calls the target when the flag is set and clears it, so each press
            // is taken once; a negative flag calls when the flag is clear.
            case 16: {
               int flag = this.readByte();
               this.jumpTarget = this.readUnsignedShort();
               if(flag < 0) {
                  if(GameState.pressFlags[-flag] == 0) {
                     this.callReturn = this.pc;
                     this.pc = this.jumpTarget;
                  }
                  continue;
               }

               if(GameState.pressFlags[flag] != 0) {
                  this.callReturn = this.pc;
                  this.pc = this.jumpTarget;
                  GameState.pressFlags[flag] = 0;
               }
               continue;
            }
            // A negative number calls when the stored value is 0 or later than the current tick; a
            // positive number calls when it is nonzero and clears it.
            case 17: {
               int counter = this.readByte();
               this.jumpTarget = this.readUnsignedShort();
               if(counter < 0) {
                  if(GameState.releaseFlags[-counter] == 0 || GameState.releaseFlags[-counter] > GameState.tickCount) {
                     this.callReturn = this.pc;
                     this.pc = this.jumpTarget;
                  }
                  continue;
               }

               if(GameState.releaseFlags[counter] != 0) {
                  this.callReturn = this.pc;
                  this.pc = this.jumpTarget;
                  GameState.releaseFlags[counter] = 0;
               }
               continue;
            }
            // Draws frames base to base + count - 1, one per execution, and does not yield.
            case 18: {
               int base = this.readByte();
               int count = this.readByte();
               if(this.loopIndex >= count) {
                  this.loopIndex = 0;
               }

               this.setFrame((short)(this.loopIndex + base));
               this.drawFrame();
               ++this.loopIndex;
               continue;
            }
            case 19:
               this.animate(false);
               return false;
            case 20:
               this.jumpTarget = this.readUnsignedShort();
               this.callReturn = this.pc;
               this.pc = this.jumpTarget;
               continue;
            case 21:
               // A return with no pending call ends the actor.
               if(this.callReturn == -1) {
                  return true;
               }

               this.pc = this.callReturn;
               this.callReturn = -1;
               continue;
            case 22:
               this.accumulator = this.readByte();
               continue;
            case 23: {
               byte reg = script[this.pc++];
               this.accumulator = this.resolveOperand(reg) - 1;
               this.writeOperand(reg, this.accumulator);
               continue;
            }
            case 24:
               this.writeOperand(script[this.pc++], this.readByte());
               continue;
            case 25: {
               byte reg = script[this.pc++];
               this.accumulator = this.resolveOperand(reg) + this.readByte();
               this.writeOperand(reg, this.accumulator);
               continue;
            }
            case 26: {
               byte reg = script[this.pc++];
               this.accumulator = this.resolveOperand(reg) - this.readByte();
               this.writeOperand(reg, this.accumulator);
               continue;
            }
            case 27:
               // Compares a register with a value operand; the accumulator gets 1 or 0.
               if(this.resolveOperand(script[this.pc++]) < this.readByte()) {
                  this.accumulator = 1;
                  continue;
               }

               this.accumulator = 0;
               continue;
            case 28:
               if(this.resolveOperand(script[this.pc++]) > this.readByte()) {
                  this.accumulator = 1;
                  continue;
               }

               this.accumulator = 0;
               continue;
            case 29:
               if(this.resolveOperand(script[this.pc++]) == this.readByte()) {
                  this.accumulator = 1;
                  continue;
               }

               this.accumulator = 0;
               continue;
            case 30:
               this.writeOperand(script[this.pc++], this.readShort());
               continue;
            // Absolute jump when the accumulator equals the value.
            case 31: {
               int value = this.readByte();
               int target = this.readUnsignedShort();
               if(this.accumulator == value) {
                  this.pc = target;
                  this.jumpTarget = this.pc;
               }
               continue;
            }
            case 32: {
               int value = this.readByte();
               int target = this.readUnsignedShort();
               if(this.accumulator != value) {
                  this.pc = target;
                  this.jumpTarget = this.pc;
               }
               continue;
            }
            // Relative jump on equality, offset counted from the offset byte; when not taken, pc
            // steps past that byte.
            case 33: {
               int value = this.readByte();
               byte offset = script[this.pc];
               if(this.accumulator == value) {
                  this.pc += offset;
                  this.jumpTarget = this.pc;
                  continue;
               }

               ++this.pc;
               continue;
            }
            case 34: {
               int value = this.readByte();
               byte offset = script[this.pc];
               if(this.accumulator != value) {
                  this.pc += offset;
                  this.jumpTarget = this.pc;
                  continue;
               }

               ++this.pc;
               continue;
            }
            case 63: {
               // extended opcode in the following byte
               opcode = (short)(script[this.pc++] & 255);
               switch(opcode) {
               // Plays a track only while sound is on; the player is created on first use.
               case 0: {
                  int track = this.readByte();
                  if(!CGame.soundOn) {
                     continue;
                  }

                  if(CGame.sound == null) {
                     CGame.sound = new SoundPlayer();
                  }

                  CGame.sound.play(track);
                  continue;
               }
               case 1:
                  this.spawnActor(this.readUnsignedShort(), 0);
                  continue;
               case 2:
                  // loadLevel has replaced the actor tables, so this actor yields without touching
                  // them further.
                  this.loadLevel(this.readByte(), this.objectId);
                  return false;
               case 3:
                  secondSpriteName = this.readString();
                  needRefresh = true;
                  continue;
               case 4:
                  spriteName = this.readString();
                  needRefresh = true;
                  continue;
               case 5:
                  // Stops the game loop and ends this actor.
                  CGame.running = false;
                  return true;
               case 7:
                  this.alignToTile();
                  continue;
               case 8:
                  scriptName = this.readString();
                  continue;
               case 9:
                  this.accumulator = this.isBlocked(this.readByte());
                  continue;
               case 10:
                  // Only marks the target; its slot is freed at its next sortActors visit.
                  if(this.targetActor >= 0 && this.targetActor < actorCount && actors[this.targetActor] != null) {
                     actors[this.targetActor].removed = true;
                  }
                  continue;
               case 11:
                  // Position in script units; with tileWidth 16, a preciseX of 2048 stores 64.
                  this.writeOperand(script[this.pc++], this.toCol(this.preciseX));
                  continue;
               case 12:
                  this.writeOperand(script[this.pc++], this.toRow(this.preciseY));
                  continue;
               case 13:
                  cursorMode = script[this.pc++];
                  continue;
               case 15: {
                  byte reg = script[this.pc++];
                  int base = this.readUnsignedShort();
                  int offset = this.readByte();
                  // Reads a signed byte from a script table at base plus offset.
                  this.writeOperand(reg, script[base + offset]);
                  continue;
               }
               case 16: {
                  byte reg = script[this.pc++];
                  int base = this.readUnsignedShort();
                  int offset = this.readByte();
                  // Stores only the register's low byte into the script table.
                  script[base + offset] = (byte)this.resolveOperand(reg);
                  continue;
               }
               case 17:
                  this.writeOperand(script[this.pc++], this.accumulator);
                  continue;
               case 18:
                  this.layer = (byte)this.readByte();
                  continue;
               case 19:
                  // Any screen-fixed mode also sets layer -1, so the actor is never culled.
                  this.modeFlag = (byte)this.readByte();
                  if(this.modeFlag != 0) {
                     this.layer = -1;
                  }

                  switch(this.modeFlag) {
                  case 0:
                     this.tileWidth = (short)cellWidth;
                     this.tileHeight = (short)cellHeight;
                     this.spriteOffsetX = 0;
                     this.spriteOffsetY = 0;
                     break;
                  case 1:
                     // Mode 1 splits the screen into an 8x8 grid and centres the leftover: on a
                     // 180-pixel-wide screen, cells are 22 pixels and the offset is (180 - 176)/2
                     // = 2.
                     this.tileWidth = (short)(screenW >> 3);
                     this.tileHeight = (short)(screenH >> 3);
                     this.spriteOffsetX = (short)(screenW - (this.tileWidth << 3) >> 1);
                     this.spriteOffsetY = (short)(screenH - (this.tileHeight << 3) >> 1);
                     break;
                  case 2:
                     this.tileWidth = (short)(screenW >> 4);
                     this.tileHeight = (short)(screenH >> 4);
                     this.spriteOffsetX = (short)(screenW - (this.tileWidth << 4) >> 1);
                     this.spriteOffsetY = (short)(screenH - (this.tileHeight << 4) >> 1);
                     break;
                  case 3:
                     // Mode 3 uses a 15x15 grid the same way.
                     this.tileWidth = (short)(screenW / 15);
                     this.tileHeight = (short)(screenH / 15);
                     this.spriteOffsetX = (short)(screenW - this.tileWidth * 15 >> 1);
                     this.spriteOffsetY = (short)(screenH - this.tileHeight * 15 >> 1);
                     break;
                  case 4:
                     this.tileWidth = (short)cellWidth;
                     this.tileHeight = (short)cellHeight;
                     // Modes 4 to 6 keep map cell sizes and only offset the drawing, horizontally
                     // centred; mode 5 also centres vertically.
                     this.spriteOffsetX = (short)(screenW - cellWidth >> 1);
                     this.spriteOffsetY = (short)(-cellHeight >> 1);
                     break;
                  case 5:
                     this.tileWidth = (short)cellWidth;
                     this.tileHeight = (short)cellHeight;
                     this.spriteOffsetX = (short)(screenW - cellWidth >> 1);
                     this.spriteOffsetY = (short)(screenH - cellHeight >> 1);
                     break;
                  case 6:
                     this.tileWidth = (short)cellWidth;
                     this.tileHeight = (short)cellHeight;
                     this.spriteOffsetX = (short)(screenW - cellWidth >> 1);
                     this.spriteOffsetY = (short)(screenH - (cellHeight >> 1));
                     break;
                  default:
                     break;
                  }

                  // Updates the local copies so later probes in this run use the new size.
                  cellW = this.tileWidth;
                  cellH = this.tileHeight;
                  continue;
               case 20: {
                  // Script text numbers are two higher than the Engine's text indices.
                  int textIndex = this.readByte() - 2;
                  this.drawAligned(3, this.readByte(), this.readByte(), textIndex, -32768);
                  continue;
               }
               case 22: {
                  int style = this.readByte();
                  // Joins two operands into one index, the second shifted four bits: 3 and 2 give
                  // 35.
                  int textIndex = this.readByte() | this.readByte() << 4;
                  this.drawAligned(5, this.readByte(), this.readByte(), textIndex, style);
                  continue;
               }
               case 23:
                  // Picks a value in [0, n); the mask keeps it non-negative. An n of 0 throws,
                  // which the catch below turns into stopping the game.
                  this.writeOperand(script[this.pc++], (random.nextInt() & Integer.MAX_VALUE) % this.readByte());
                  continue;
               case 25:
                  this.writeOperand(script[this.pc++], this.accumulator = this.tileCol);
                  continue;
               case 26:
                  this.writeOperand(script[this.pc++], this.accumulator = this.tileRow);
                  continue;
               case 28:
                  fillR = this.readByte() & 255;
                  fillG = this.readByte() & 255;
                  fillB = this.readByte() & 255;
                  continue;
               case 29: {
                  int mode = this.readShort();
                  // Width and height are script units converted to pixels; opcode 108 takes the
                  // same operands directly in pixels.
                  int width = this.scaleX(this.readShort()) >> 7;
                  int height = this.scaleY(this.readShort()) >> 7;
                  int anchorX = this.readShort();
                  int anchorY = this.readShort();
                  int kind;
                  if(mode == 0) {
                     kind = 7;
                  } else {
                     kind = 6;
                  }

                  this.drawAnchored((short)kind, (short)width, (short)height, (short)anchorX, (short)anchorY);
                  continue;
               }
               case 33:
                  this.targetActor = (short)this.resolveOperand(script[this.pc++]);
                  continue;
               case 34:
                  System.err.println(this.readString());
                  continue;
               case 35:
                  GameState.clearFlags();
                  continue;
               case 37: {
                  int breakpoint = this.readByte();
                  System.err.println("ObjID: " + this.objectId + "   Break " + breakpoint);
                  continue;
               }
               case 38:
                  this.accumulator = writeSave()?1:0;
                  continue;
               case 39:
                  this.accumulator = readSave()?1:0;
                  continue;
               case 40: {
                  byte reg = script[this.pc++];
                  int offset = this.readByte() * 2;
                  // Low byte unsigned, high byte signed: bytes 0x10 and 0xFF give 16 - 256 = -240.
                  this.writeOperand(reg, (saveData[offset] & 255) + (saveData[offset + 1] << 8));
                  continue;
               }
               case 41: {
                  int value = this.readByte();
                  int offset = this.readByte() * 2;
                  // Stores the value's low 16 bits, low byte first, matching opcode 40.
                  saveData[offset++] = (byte)value;
                  saveData[offset] = (byte)(value >> 8);
                  continue;
               }
               case 42: {
                  byte reg = script[this.pc++];
                  this.writeOperand(reg, this.resolveOperand(reg) * this.readByte());
                  continue;
               }
               case 43: {
                  byte reg = script[this.pc++];
                  int divisor = this.readByte();
                  // A zero divisor leaves the register unchanged instead of throwing.
                  if(divisor == 0) {
                     continue;
                  }

                  this.writeOperand(reg, this.resolveOperand(reg) / divisor);
                  continue;
               }
               case 45:
                  if(this.readByte() == 0) {
                     if(CGame.sound != null) {
                        CGame.sound.stop();
                     }

                     CGame.soundOn = false;
                     continue;
                  }

                  CGame.soundOn = true;
                  continue;
               case 62:
                  // Scroll position in fixed point: the given row in pixels minus scrollBaseY,
                  // shifted by 7.
                  scrollY = this.readByte() * cellHeight - scrollBaseY << 7;
                  continue;
               case 63:
                  tileSetAltName = this.readString();
                  // "*" turns the alternate tile set off for the next loadLevel.
                  if(tileSetAltName.equals("*")) {
                     hasAltSprite = false;
                     continue;
                  }

                  hasAltSprite = true;
                  continue;
               case 64:
                  tileSetName = this.readString();
                  // "*" drops the tile-set sheet and disables sprites at once; any other name
                  // takes effect at the next loadLevel.
                  if(tileSetName.equals("*")) {
                     spriteSheet = null;
                     hasSprites = false;
                     continue;
                  }

                  needRefresh = true;
                  hasSprites = true;
                  continue;
               // Like opcode 8 but tests only the actor in targetIndex.
               case 68: {
                  int frame = this.readByte();
                  if(frame != -1) {
                     this.setFrame((short)frame);
                  }

                  this.accumulator = 0;
                  this.targetActor = -1;
                  if(actors[this.targetIndex] != null && !actors[this.targetIndex].removed && actors[this.targetIndex].left <= this.right && actors[this.targetIndex].right >= this.left && actors[this.targetIndex].top <= this.bottom && actors[this.targetIndex].bottom >= this.top) {
                     this.accumulator = 1;
                     this.targetActor = this.targetIndex;
                  }
                  continue;
               }
               case 69: {
                  byte reg = script[this.pc++];
                  int base = this.readUnsignedShort();
                  int offset = this.readByte() << 1;
                  // Reads a signed 16-bit little-endian value from a script table at base plus
                  // offset*2.
                  this.writeOperand(reg, (script[base + offset] & 255) + (script[base + offset + 1] << 8));
                  continue;
               }
               // Reports which step animate will show next for the same base: the current step
               // while more than one tick of delay remains, otherwise the following step, or 0
               // after the last. The fourth operand is read only to advance pc and its flag bit.
               case 71: {
                  int baseFrame = this.readByte();
                  int frameCount = this.readByte();
                  int framesPerStep = this.readByte();
                  this.readByte();
                  if(baseFrame != this.lastFrame) {
                     this.accumulator = 0;
                     continue;
                  }

                  if(this.frameTimer > 1) {
                     this.accumulator = this.cycleOffset / framesPerStep;
                     continue;
                  }

                  if(this.cycleOffset + framesPerStep >= frameCount * framesPerStep) {
                     this.accumulator = 0;
                     continue;
                  }

                  this.accumulator = this.cycleOffset / framesPerStep + 1;
                  continue;
               }
               case 74: {
                  byte reg = script[this.pc++];
                  this.writeOperand(reg, this.resolveOperand(reg) << this.readByte());
                  continue;
               }
               case 76:
                  this.targetIndex = (short)this.resolveOperand(script[this.pc++]);
                  continue;
               case 78:
                  imageName = this.readString();
                  continue;
               case 79:
                  // Operand read as 0-255; adds to this tick's sort pass budget.
                  sortPasses += this.readByte() & 255;
                  continue;
               case 81:
                  this.accumulator = this.visibleFlag;
                  continue;
               case 82:
                  // Camera target is the actor's position raised 48 pixels, in fixed point.
                  targetX = this.worldX << 7;
                  targetY = this.worldY - 48 << 7;
                  computeCamera();
                  if(cursorMode == 1) {
                     // In cursor mode 1, a move within the snap distance with no refresh pending
                     // only updates the tracked point; otherwise the view jumps to it and is
                     // marked for redraw.
                     if(Math.abs(lastX - targetX) <= snapX << 7 && Math.abs(lastY - targetY) <= snapY << 7 && !needRefresh) {
                        lastX = targetX;
                        lastY = targetY;
                     } else {
                        lastX = targetX;
                        lastY = targetY;
                        viewX = lastX - camOffX >> 7;
                        viewY = lastY - camOffY >> 7;
                        cameraDirty = true;
                        needRefresh = true;
                     }
                  }

                  // Enables drawing; computeBounds refuses to draw anything until this runs.
                  ready = true;
                  continue;
               case 83: {
                  byte reg = script[this.pc++];
                  this.writeOperand(reg, Math.abs(this.resolveOperand(reg)));
                  continue;
               }
               // Copies the source text into the destination buffer up to its terminator or end,
               // adds a terminator if room remains, and marks the destination changed via
               // textFlags.
               case 87: {
                  int destText = this.readByte() - 2;
                  int srcText = this.readByte() - 2;
                  short srcEnd = textStarts[srcText + 1];
                  int dest = textStarts[destText];

                  for(int src = textStarts[srcText]; src < srcEnd && textData[src] != 0; ++src) {
                     textData[dest] = textData[src];
                     ++dest;
                  }

                  if(dest < textStarts[destText + 1]) {
                     textData[dest] = 0;
                  }

                  textFlags[destText] = -1;
                  continue;
               }
               case 89:
                  this.frameIndex = -1;
                  // Sets the position from script units and derives tile column, row and offsets
                  // from it; clearing frameIndex exempts the actor from culling until a frame is
                  // set.
                  this.preciseX = this.scaleX(this.readShort());
                  this.preciseY = this.scaleY(this.readShort());
                  this.worldX = (short)(this.preciseX >> 7);
                  this.worldY = (short)(this.preciseY >> 7);
                  this.tileCol = (short)(this.worldX / cellW);
                  this.tileRow = (short)(this.worldY / cellH);
                  this.tileColOffset = (short)(this.worldX - this.tileCol * cellW);
                  this.tileRowOffset = (short)(this.worldY - this.tileRow * cellH);
                  this.updateTile();
                  continue;
               case 90:
                  layerName = this.readString();
                  continue;
               case 91:
                  this.accumulator = GameState.selectedIndex;
                  this.writeOperand(script[this.pc++], this.accumulator);
                  continue;
               case 92:
                  // Priority in bands of 1000; the operand is a signed byte, so -128 to 127 bands.
                  this.priority = this.readByte() * 1000;
                  continue;
               case 93: {
                  byte regCols = script[this.pc++];
                  byte regRows = script[this.pc++];
                  this.writeOperand(regCols, mapCols);
                  this.writeOperand(regRows, mapRows);
                  continue;
               }
               case 97:
                  // Stores the actor's own id, as passed in by sortActors.
                  this.writeOperand(script[this.pc++], index);
                  continue;
               case 102: {
                  byte regW = script[this.pc++];
                  byte regH = script[this.pc++];
                  this.writeOperand(regW, screenW);
                  this.writeOperand(regH, screenH);
                  continue;
               }
               case 104:
                  // The anchor is read unsigned so all four anchor bits survive.
                  this.placeAt(this.readByte(), this.readByte(), this.readByte() & 255);
                  continue;
               case 105: {
                  byte reg = script[this.pc++];
                  int divisor = this.readByte();
                  if(divisor == 0) {
                     continue;
                  }

                  this.writeOperand(reg, this.resolveOperand(reg) % divisor);
                  continue;
               }
               // Steps horizontally unless the leading edge would enter a solid tile at the
               // actor's vertical centre. On success it moves and sets accumulator 0; otherwise it
               // stays put and the accumulator gets the blocking code.
               case 107: {
                  this.setFrame((short)this.readByte());
                  int step = this.readByte();
                  int scaledStep = this.scaleX(step);
                  short nextX = (short)(this.preciseX + scaledStep >> 7);
                  short edgeX;
                  if(scaledStep < 0) {
                     // The leading edge is the left edge when moving left and the right edge when
                     // moving right, at the next position.
                     edgeX = (short)(nextX + (short)(this.left - this.worldX));
                  } else {
                     edgeX = (short)(nextX + (short)(this.right - this.worldX));
                  }

                  int code = this.tileCodeAt(edgeX, this.top + this.bottom >> 1);
                  if(code < 127) {
                     this.moveBy(step, 0);
                     this.accumulator = 0;
                     continue;
                  }

                  this.accumulator = code;
                  continue;
               }
               case 108: {
                  int mode = this.readShort();
                  int width = this.readShort();
                  int height = this.readShort();
                  int anchorX = this.readShort();
                  int anchorY = this.readShort();
                  int kind;
                  if(mode == 0) {
                     kind = 7;
                  } else {
                     kind = 6;
                  }

                  this.drawAnchored((short)kind, (short)width, (short)height, (short)anchorX, (short)anchorY);
                  continue;
               }
               case 131: {
                  int textIndex = this.readByte() - 2;
                  int position = this.readByte();
                  int number = this.readByte();
                  int signed = this.readByte();
                  StringBuffer buffer = new StringBuffer(Engine.getText(textIndex));
                  // A negative position appends the number at the end of the text.
                  if(position < 0) {
                     position = buffer.length();
                  }

                  if(signed != 0) {
                     buffer.insert(position, String.valueOf(number));
                  } else {
                     // Unsigned printing: -1 is inserted as 4294967295.
                     buffer.insert(position, String.valueOf(number & 0xFFFFFFFFL));
                  }

                  Engine.setText(textIndex, buffer.toString());
                  continue;
               }
               case 133: {
                  int textIndex = this.readByte() - 2;
                  byte regW = script[this.pc++];
                  byte regH = script[this.pc++];
                  // Text size is shifted into fixed point so toCol/toRow return it in script
                  // units.
                  this.writeOperand(regW, this.toCol(Engine.textWidth(textIndex) << 7));
                  this.writeOperand(regH, this.toRow(Engine.textHeight(textIndex) << 7));
                  continue;
               }
               case 135:
                  // Same as opcode 19 but continues instead of yielding.
                  this.animate(false);
                  continue;
               case 138:
                  textFileName = this.readString();
                  loadText(textFileName);
                  continue;
               case 158: {
                  int destText = this.readByte() - 2;
                  int srcText = this.readByte() - 2;
                  StringBuffer buffer = new StringBuffer(Engine.getText(destText));
                  buffer.append(Engine.getText(srcText));
                  Engine.setText(destText, buffer.toString());
                  continue;
               }
               case 164:
                  textFlags[this.readShort() - 2] = -1;
                  continue;
               case 165:
                  // The last operand is a width in script cells, scaled by the actor's tile width.
                  this.accumulator = Engine.wrapText(this.readByte(), this.readByte() - 2, this.readByte() - 2, this.readByte() * this.tileWidth);
                  continue;
               case 177: {
                  byte reg = script[this.pc++];
                  this.writeOperand(reg, this.resolveOperand(reg) >> this.readByte());
                  continue;
               }
               case 179: {
                  // Box edges are offsets in script units from the actor's position, tested
                  // edge-inclusive like opcode 8.
                  int offsetLeft = this.scaleX(this.readByte()) >> 7;
                  int offsetRight = this.scaleX(this.readByte()) >> 7;
                  int offsetTop = this.scaleY(this.readByte()) >> 7;
                  int offsetBottom = this.scaleY(this.readByte()) >> 7;
                  int boxLeft = offsetLeft + this.worldX;
                  int boxRight = offsetRight + this.worldX;
                  int boxTop = offsetTop + this.worldY;
                  int boxBottom = offsetBottom + this.worldY;
                  this.accumulator = 0;
                  this.targetActor = -1;

                  for(int i = 0; i < actorCount; ++i) {
                     ++this.scanCursor;
                     if(this.scanCursor >= actorCount) {
                        this.scanCursor = 0;
                     }

                     if(actors[this.scanCursor] != null && actors[this.scanCursor] != this && !actors[this.scanCursor].removed && actors[this.scanCursor].left <= boxRight && actors[this.scanCursor].right >= boxLeft && actors[this.scanCursor].top <= boxBottom && actors[this.scanCursor].bottom >= boxTop) {
                        this.accumulator = 1;
                        this.targetActor = this.scanCursor;
                        break;
                     }
                  }
                  continue;
               }
               case 181:
                  shakeAmountX = (short)this.readByte();
                  shakeAmountY = (short)this.readByte();
                  shakePeriod = (short)this.readByte();
                  shakeTime = (short)this.readByte();
                  shakeOn = true;
                  continue;
               // Skips one operand byte.
               case 188:
                  ++this.pc;
                  continue;
               case 195:
                  // Sub-code 0 sets lastKey to a 32-bit value; other sub-codes are ignored.
                  switch(script[this.pc++]) {
                  case 0:
                     lastKey = this.readInt();
                     continue;
                  default:
                     continue;
                  }
               case 196: {
                  byte reg = script[this.pc++];
                  int base = this.readUnsignedShort();
                  int offset = this.readByte() << 1;
                  int value = this.resolveOperand(reg);
                  // Writes the register's low 16 bits into a script table, low byte first.
                  script[base + offset] = (byte)(value & 255);
                  script[base + offset + 1] = (byte)(value >> 8);
                  continue;
               }
               case 199:
                  // Converts pixels to script units: 2 pixels with tileWidth 16 gives 128/16 = 8.
                  this.writeOperand(script[this.pc++], (this.readByte() << 6) / this.tileWidth);
                  continue;
               case 200:
                  this.writeOperand(script[this.pc++], (this.readByte() << 6) / this.tileHeight);
                  continue;
               case 202:
                  // Converts script units to pixels: 8 units with tileHeight 16 gives 128 >> 6 =
                  // 2.
                  this.writeOperand(script[this.pc++], this.readByte() * this.tileHeight >> 6);
                  continue;
               case 216: {
                  // 0 or 1 becomes 1; any other value becomes -1.
                  int mode = this.readByte();
                  if(mode == 0) {
                     mode = 1;
                  }

                  if(mode != 1) {
                     mode = -1;
                  }

                  SoundPlayer.loopMode = mode;
                  continue;
               }
               case 217:
                  // Marks this opcode so the shared code below sets result 0 instead of 1.
                  result = -2;
                  break;
               case 222:
                  // Milliseconds masked to a non-negative int.
                  this.accumulator = (int)(System.currentTimeMillis() & 2147483647L);
                  continue;
               case 230:
                  // Lets the next load or save show progress; those methods clear it when done.
                  paintEnabled = true;
                  continue;
               case 235:
                  break;
               case 240:
                  ++this.pc;
                  continue;
               default:
                  continue;
               }

               // opcodes 217 and 235 fall through to here
               if(result == -2) {
                  result = 0;
               } else {
                  result = 1;
               }

               // Stores the two operands as pendingX/pendingY, uses the first as scrollRows,
               // rebuilds the view and forces a camera update.
               int destination = this.readByte();
               int entry = this.readUnsignedShort();
               pendingX = destination;
               pendingY = entry;
               scrollRows = destination;
               scrollCols = mapCols;
               Engine.rebuildView();
               cameraDirty = true;
               needRefresh = true;
               continue;
            }
            default:
               continue;
            }
         }
      } catch (Exception e) {
         // Any runtime error in a script stops the game loop and frees this actor.
         CGame.running = false;
         return true;
      }
   }
}
