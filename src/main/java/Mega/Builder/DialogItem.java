package Mega.Builder;


/**
 * An element of a dialog: an option, a string, a character, an entity, an image, an arrow, a spacer or a composite of other items.
 */
class DialogItem extends Entity
{
   //----------------------------------------------------------------------------
   // Initialization Parameters
   //----------------------------------------------------------------------------
   
   /** The kind of item. */
   private int type;
   
   /** Type-specific value: a string or character id, a text length or the arrow transform. */
   private int typeInt;
   
   /** Holds the sub-items, the text, the entity or the image of this item. */
   private Object typeObject;
   
   /** The selected sub-item, the image frame or the packed arrow animation state. */
   int selection;
   
   /**
    * For option items this indexes Storage's option tables; spacers and arrows use 0.
    */
   int id;
   
   /** The commands sent to the dialog when this item is confirmed or cancelled. */
   private int leftCmd = -1, rightCmd = -1;
   
   /** The keys that end the dialog with this item. */
   private int shortcut = 0;
   
   /** Space left/above/right/below the item's content. */
   private byte spaceLeft = 0, spaceAbove = 0, spaceRight = 0, spaceBelow = 0;
   
   /** The width given to this item, or its full width if it did not fit. */
   private int maxWidth = 0;
   
   //----------------------------------------------------------------------------
   // Internal Use Only
   //----------------------------------------------------------------------------
   
   /** The dimensions of this item. */
   private int width, height;
   
   /** Scroll positions of a scrolling composite. */
   private int[] animation = null;
   
   // Generic Definitions ////////////////////////////////////////////////////////
   
   private static final int POSITION = 0;
   private static final int DESTINATION = 1;
   private static final int ORIGIN = 2;
   private static final int TRANSITION = 3;
   /**
    * STRING is an item type, while POSITION to TRANSITION index the animation array, so STRING
    * sharing TRANSITION's number has no effect.
    */
   private static final int STRING = 3;
   
   /** A spacer is used to keep distance between items */
   private static final int SPACER = 0;
   
   // Dialog Types ///////////////////////////////////////////////////////////////
   
   private static final int OPTION = 1;
   
   private static final int STRING_OBJ = 2;
   
   private static final int CHAR = 9;
   
   private static final int ENTITY = 6;
   
   private static final int COMPOSITE = 7;
   
   private static final int KEY_OPTION = 8;
   
   private static final int ARROW = 10;
   
   private static final int IMAGE = 11;
   
   /**
    * Constructs an empty item.
    */
   DialogItem(){}
   
   /**
    * Constructs an item with the specified spacing.
    */
   DialogItem(int above, int below, int left, int right)
   {
      setFormat(above, below, left, right);
   }
   
   /**
    * Constructs an item with the same spacing on all sides.
    */
   DialogItem(int padding)
   {
      this(padding, padding, padding, padding);
   }
   
   /**
    * Initializes this item as an option entry.
    * @param id Identifies the option.
    * @param flags
    */
   DialogItem initOptionItem(int id, int flags)
   {
      reset();
      set(flags | 1024, true);
      typeObject = null;
      typeInt = selection = 0;
      this.id = id;
      
      // An option whose first value is -102 becomes a key option. Confirming it sends -24, and it
      // has no cancel command.
      if (Storage.optionValues[id][0] == -102)
      {
         type = KEY_OPTION;
         setCommands(-24, -1);
      }
      else type = OPTION;
      
      return this;
   }
   
   DialogItem initCharItem(int id, int character, int flags)
   {
      reset();
      set(flags, true);
      type = CHAR;
      typeInt = character;
      typeObject = null;
      selection = 0;
      this.id = id;
      return this;
   }
   
   DialogItem initStringItem(int id, int string, int flags)
   {
      reset();
      set(flags, true);
      type = STRING;
      typeInt = string;
      typeObject = null;
      selection = 0;
      this.id = id;
      return this;
   }
   
   DialogItem initStringItem(int id, Object object, int text, int flags)
   {
      reset();
      set(flags, true);
      type = STRING_OBJ;
      typeInt = text;
      typeObject = object;
      selection = 0;
      this.id = id;
      return this;
   }
   
   DialogItem initEntityItem(int id, Entity entity, int flags)
   {
      reset();
      set(flags, true);
      type = ENTITY;
      typeInt = 0;
      typeObject = entity;
      selection = 0;
      this.id = id;
      return this;
   }
   
   DialogItem initImageItem(int id, Sprite2Data image, int frame, int flags)
   {
      reset();
      set(flags, true);
      type = IMAGE;
      typeInt = 0;
      typeObject = image;
      selection = frame;
      this.id = id;
      return this;
   }
   
   DialogItem initCompositeItem(int id, DialogItem[] items, int flags)
   {
      reset();
      set(flags, true);
      type = COMPOSITE;
      typeInt = -1;
      typeObject = items;
      selection = -1;
      this.id = id;
      
      // Find out if any item is selectable
      for (int i = 0; i < items.length; i++)
      {
         // The composite becomes selectable if any sub-item is, and it starts on the first such
         // sub-item; selection stays -1 when none is selectable.
         if (items[i] != null && items[i].is(8192))
         {
            // If one is, then automatically set this composite to know that it has selectable items.
            set(8192, true);
            
            // And select the first one it finds.
            selection = i;
            break;
         }
      }
      
      // A scrolling composite needs 4 integers to track its position.
      if (is(524288))
         animation = new int[4];
      
      return this;
   }
   
   /**
    * Convenience method to add a spacer.
    */
   DialogItem initSpacerItem(int padding)
   {
      reset();
      type = SPACER;
      typeInt = 0;
      typeObject = null;
      selection = 0;
      id = 0;
      // An odd padding gives the extra pixel to the right and below, so 5 becomes 2 and 3. The
      // spacer's content is 0 by 0, which leaves the padding as its size.
      spaceLeft = spaceAbove = (byte)(padding>>1);
      spaceRight = spaceBelow = (byte)(padding-spaceLeft);
      return this;
   }
   
   /**
    * Initializes this item as an animated arrow.
    * The selection packs the animation direction (bit 31), position (bits 24-30), range (bits 16-23) and size (bits 0-15).
    */
   DialogItem initArrowItem(int pixels, int flipFlags, int width,  int flags)
   {
      reset();
      set(flags,true);
      type = ARROW;
      typeInt = flipFlags;
      typeObject = null;
      int direction, count;
      // Flips 0, 1, 6 and 7 start at position 0 going forward; every other flip starts at the full
      // range going backward.
      if (flipFlags==0 || flipFlags==1 || flipFlags==6 || flipFlags==7) {count = direction = 0;}
      else {count = width; direction = 1;}
      // Worked example: pixels 5, range 10 and flip 2 give 1<<31 | 10<<24 | 10<<16 | 5 =
      // 0x8A0A0005, so the arrow starts at the far end and moves back; flip 0 gives 0x000A0005 and
      // starts at 0 moving forward.
      selection = direction<<31 | count<<24 | (width&0xff)<<16 | (pixels&0xffff);
      id = 0;
      return this;
   }
   
   void setFormat(int above, int below, int left, int right)
   {
      spaceLeft=(byte)left; spaceAbove=(byte)above; spaceRight=(byte)right; spaceBelow=(byte)below;
   }
   
   /**
    * Sets the commands to be made when a key is pressed when this item is selected.  An item need not be selectable to do this.
    * @param left
    * @param right
    */
   void setCommands(int left, int right)
   {
      leftCmd = left; rightCmd = right;
   }
   
   /**
    * Sets the keys which, when pressed, end the dialog with this item.  If shortcut != 0, an item need not be selectable to do this.
    * @param shortcut_ keypad bitmask
    */
   void setShortcut(int shortcut_)
   {
      shortcut = shortcut_;
   }
   
   int getLeftCmd()
   {
      // A composite takes its commands from the selected sub-item, and uses its own only when
      // selection is -1.
      if (type == COMPOSITE && selection >= 0)
         return ((DialogItem[])typeObject)[selection].getLeftCmd();
      // While a key option is capturing a key (4096), confirm sends nothing and cancel sends -22.
      if (type == KEY_OPTION && is(4096))
         return -1;
      return leftCmd;
   }
   
   int getRightCmd()
   {
      if (type == COMPOSITE && selection >= 0)
         return ((DialogItem[])typeObject)[selection].getRightCmd();
      if (type == KEY_OPTION && is(4096))
         return -22;
      return rightCmd;
   }
   
   /**
    * Calculates the dimensions of this item for the given available width.
    */
   void initDimensions(int maxWidth)
   {
      // Update the maximum width that has been passed to this item.
      this.maxWidth = maxWidth;
      
      int arrows = 0, quotes = 0, borders;
      
      // 24576 is selectable (8192) plus selected (16384); the arrow image width is reserved on
      // both sides.
      if (isAnyOf(24576)) // Then this item will print arrows
         arrows = Screen.arrows.box[2]<<1;
      if (is(8388608)) // Then this item will be displayed within double-quotes, which are one character each.
         quotes = Text.getCharWidth(Text.getChar('"',0),0)<<1;
      // Basic dimensions.
      borders = spaceLeft+spaceRight;
      // The width left for wrapping the content.
      int wrapWidth = maxWidth - (arrows+quotes+borders);
      
      if (type == SPACER)
      {
         width = 0;
         height = 0;
      }
      else if (type == ARROW)
      {
         int flipFlags = typeInt;
         int count = (selection>>>16)&0xff;
         int pixels = selection&0xffff;
         if (flipFlags==0 || flipFlags==1 || flipFlags==3 || flipFlags==2)
         {
            // Worked example: pixels 5 and range 10 give a 15 by 9 box for flips 0-3, or 9 by 15
            // for the others.
            width = count+pixels; height = (pixels<<1)-1;
         }
         else
         {
            width = (pixels<<1)-1; height = count+pixels;
         }
      }
      else
      {
         if (type == OPTION || type == KEY_OPTION)
         {
            // The String
            Text.setStringFormat(Storage.optionStrings[id], 0, maxWidth-(quotes+borders));
            width = Text.getTextWidth(Storage.optionStrings[id]);
            
            // The Option Value(s)
            int[] values = Storage.optionValues[id];
            int temp;
            if (type == OPTION)
            {
               for (int i = 0; i < values.length; i++)
               {
                  // The width covers the option name and every possible value plus arrows, so
                  // cycling through the values never changes the size.
                  temp = Text.getTextWidth(Storage.getOptionValueString(values, i), -1) + arrows;
                  if (temp > width) width = temp;
               }
            }
            else if (type == KEY_OPTION)
            {
               // A key option measures only its current value, which is why optionChanged
               // re-measures it when its own option changes.
               temp = Text.getTextWidth(Storage.getOptionValueString(id), -1)+arrows;
               if (temp > width) width = temp;
            }
            
            // The height of the option is the height of the String and the height of the Value.
            height = (Text.lineHeight[0]<<1);
            // The arrows are already part of the value width.
            arrows = 0;
         }
         else if (type == STRING)
         {
            Text.setStringFormat(typeInt, 0, wrapWidth);
            width = Text.getTextWidth(typeInt);
            height = Text.getTextHeight(typeInt);
         }
         else if (type == CHAR)
         {
            width = Text.getCharWidth(typeInt, 0);
            height = Text.lineHeight[0];
         }
         else if (type == STRING_OBJ)
         {
            width = Text.getTextWidth(typeObject, typeInt);
            height = Text.getTextHeight(typeObject);
         }
         else if (type == ENTITY)
         {
            Entity s = (Entity)typeObject;
            width = s.getPixelWidth();
            height = s.getPixelHeight();
         }
         else if (type == IMAGE)
         {
            Sprite2Data s = (Sprite2Data)typeObject;
            width = s.box[2];
            height = s.box[3];
         }
         else if (type == COMPOSITE)
         {
            width = height = 0;
            DialogItem[] items = (DialogItem[])typeObject;
            boolean inline = is(65536);
            boolean scroll = is(524288);
            int temp;
            int tempSpace = maxWidth; // The space still available to the sub-items.
            
            tempSpace -= borders;
            
            // Calculate the sub-item's dimensions.
            // Two passes, to calculate the fixed-size items' space needs first
            for (int j = 0; j < 2; j++)
               for (int i = 0; i < items.length; i++)
                  if (items[i] != null && (j == 0) ^ items[i].isTypeDynamicSized())
                  {
                     items[i].initDimensions(tempSpace);
                     
                     temp = items[i].getPixelHeight();
                     if (inline)
                     {
                        if (temp > height) height = temp;
                     }
                     else height += temp;
                     
                     temp = items[i].getPixelWidth();
                     if (inline)
                     {
                        width += temp;
                        // Items of a scrolling composite each get the full width, because they are
                        // scrolled into view one at a time.
                        if (!scroll)
                           tempSpace -= temp;
                     }
                     else if (temp > width) width = temp;
                     
                  }
            
            // The sub-items draw their own arrows.
            arrows = 0;
         }
      }
      
      // Re-initialize the width/height to include the arrows, quotes, and spacing.
      width += arrows+quotes+borders;
      height += spaceAbove+spaceBelow;
      
      // Flag 131072 stretches the item to the full width. Otherwise an overflowing item is clamped
      // to the given width, while this.maxWidth keeps its full width so that flag 32768 and the
      // scroll centering can use it.
      if (is(131072) && maxWidth > width) width = maxWidth;
      else if (width > maxWidth)
      {
         // Too wide: remember the full width and restart the marquee.
         Screen.marquee = 0;
         this.maxWidth = width;
         width = maxWidth;
      }
      // Marks whether the item is too wide for the space provided.
      set(32768, this.maxWidth > maxWidth);
      
      // Everything has been initialized.
      set(4194304, true);
      
      // 589824 is inline (65536) plus scroll (524288). Re-selecting here recomputes the scroll
      // position now that the widths are known.
      if (type == COMPOSITE && is(589824) && selection >= 0)
      {
         // Select the selected item to set up the composite.
         selectInlineItem(selection, false);
      }
   }
   
   /**
    * Whether the size of this item depends on the width available to it.
    */
   boolean isTypeDynamicSized()
   {
      // These types wrap to the width they are given, so a composite measures them in its second
      // pass.
      return type == STRING || type == STRING_OBJ || type == COMPOSITE;
   }
   
   int getPixelWidth(){return width;}
   int getPixelHeight(){return height;}
   
   int getChar()
   {
      // Only a CHAR item has a character; any other type throws.
      if(type!=CHAR)throw new IllegalStateException();
      return typeInt;
   }
   
   /**
    * Gets the X offset position of the given item within an inline composite.
    * @param item the index of the item.
    * @return the X offset, in pixels, of the given item.
    */
   private int getInlineItemOffset(int item)
   {
      if (type != COMPOSITE && !is(65536))
         throw new IllegalStateException();
      int offset = 0;
      DialogItem[] items = (DialogItem[])(typeObject);
      // Add up the widths of each element that's less than this one.
      for (int i = 0; i < item; i++)
         if (items[i] != null)
            offset += items[i].getPixelWidth();
      return offset;
   }
   
   /**
    * @param item index of the new item to be selected.
    */
   private void selectInlineItem(int item, boolean scrolling)
   {
      DialogItem[] items = (DialogItem[])typeObject;
      if (type != COMPOSITE && !is(65536) && items[item].is(8192))
         throw new IllegalStateException();
      
      // Only one sub-item carries the selected flag at a time.
      if (selection >= 0)
         items[selection].select(false);
      items[item].select(true);
      selection = item;
      
      // Re-calculate the scroll position.
      if (is(524288))
      {
         // The destination is the negative offset, which brings the selected item to the left
         // edge. With 1048576 it is centered instead: offset 60, visible width 100 and an item 20
         // wide give -60 + 40 = -20.
         animation[DESTINATION] = -getInlineItemOffset(selection);
         if (is(1048576))
            animation[DESTINATION] += ((is(32768))?width:maxWidth)-items[selection].getPixelWidth() >> 1;
         // The position jumps straight to the destination and the transition is reset to 0.
         animation[POSITION] = animation[DESTINATION];
         animation[TRANSITION] = 0;
      }
   }
   
   /**
    * Changes whether this item is selected.  If selected, it may respond to user input.
    */
   void select(boolean s)
   {
      set(16384, s);
      if (type == COMPOSITE && selection >= 0)
         ((DialogItem[])typeObject)[selection].select(s);
   }
   
   void update(Dialog owner)
   {
      if (type == COMPOSITE)
      {
         DialogItem[] items = (DialogItem[])typeObject;
         for (int i = 0; i < items.length; i++)
            if (items[i] != null)
               items[i].update(owner);
      }
      
      // Sub-items are updated first, and they read the same clicked keys as this item.
      int ckey = Screen.getKeysClicked();
      
      // Check if key shortcut is present and active.
      if (shortcut != 0)
         if ((shortcut&ckey)!=0)
            owner.endDialog(this, -2);
      
      if (is(16384) == true)
      {
         if (ckey != 0)
         {
            // Keypad-Select
            if ((ckey&0x2000300)!=0)
            {
               // Instead of ending the dialog, a key option enters capture mode (4096), which is
               // polled only on frames with no clicked keys.
               if (type == KEY_OPTION)
               {
                  // Get the key to use mapped as the value of this option.
                  set(4096, true);
                  Screen.activateGetKeyMode();
               }
               else if (leftCmd != -1 && owner != null)
                  owner.endDialog(this, leftCmd);
            }
            // Keypad-Cancel
            else if ((ckey&0x400)!=0)
            {
               if (rightCmd != -1 && owner != null)
                  owner.endDialog(this, rightCmd);
            }
            // Keypad-Up/Left/Right/Down
            else if ((ckey&0x5000024)!=0)
            {
               boolean up = ((ckey&0x1000004)!=0);
               if (type == OPTION)
               {
                  int[] values = Storage.optionValues[id];
                  // Option: move forward or backward along range.
                  int newValue = Storage.getOptionNextValue(values, Storage.optionSelections[id], up);
                  Storage.setOptionValue(id, newValue, 0, false, true);
               }
               else if (type == COMPOSITE && is(65536))
               {
                  DialogItem[] items = (DialogItem[])typeObject;
                  // Find the next selectable item.
                  int newSel = selection;
                  // The search wraps around both ends. Because newSel != selection is checked, it
                  // stops back at the current item when no other item is selectable.
                  do
                  {
                     if (up){--newSel; if (newSel<0){newSel = items.length-1;}}
                     else {newSel++; if (newSel>=items.length){newSel = 0;}}
                  }while (newSel != selection && (items[newSel] == null || !items[newSel].is(8192)));
                  
                  // Refresh it if it's different.
                  if (newSel != selection)
                     selectInlineItem(newSel, true);
               }
            }
         }
         else if (is(4096) == true)
         {
            // Wait until a key has been captured.
            if (Screen.getKey != 0)
            {
               // If the key is not invalid, associate it with this option.
               if (Storage.isOptionValueValid(Storage.optionValues[id], Screen.getKey))
               {
                  Storage.setOptionValue(id, Screen.getKey, 0, false, true);
                  // The update is done, and the screen no longer "active" with key capture mode.
                  set(4096, false);
               }
               // If it's invalid, only keep going if the key is not a menu-key.
               else if ((Screen.getKeyBit(Screen.getKey)&0x400) == 0)
               {
                  // Keep on waiting for a key to be pressed.
                  Screen.activateGetKeyMode();
               }
               // Otherwise, terminate the run now.
               else set(4096, false);
            }
         }
      }
      // An entity animates every frame whether or not it is selected.
      if (type == ENTITY)
      {
         Entity s = (Entity)typeObject;
         s.update();
      }
   }
   
   void paint(Graphics g, int x, int y)
   {
      paint(g, x, y, getColor(), getShadowColor());
   }
   
   /**
    * Paints the item at the given position with the given colors.
    * @param color the color of the item.
    * @param shadow the shadow color of the item.
    */
   void paint(Graphics g, int x, int y, int color, int shadow)
   {
      // A centered item receives its middle x; the content box below excludes the spacing.
      boolean center = is(1024);
      // A centered item is positioned by its middle, so move to its left edge.
      if (center) x -= width>>1;
      // The Y value is also implicitly offset to accomodate outer margins.
      y += spaceAbove;
      // Increase the X offset (and decrease the width).
      x += spaceLeft;
      
      int h = height-spaceAbove-spaceBelow, w = width-spaceLeft-spaceRight;
      
      if (is(8388608))
      {
         int gt = Text.getChar('"',0), gw = Text.getCharWidth(gt, 0);
         Text.drawChar(g, gt, 0, x, y);
         Text.drawChar(g, gt, 0, x+w-gw, y);
         w -= gw<<1; // If quoted, shrink item from both sides by gw pixels.
         x += gw; // The starting position must accomodate for the leading quote.
      }
      
      boolean selected = is(16384);
      if (type == COMPOSITE)
      {
         DialogItem[] items = (DialogItem[])typeObject;
         boolean inline = is(65536);
         if (inline)
         {
            if (is(524288))
            {
               // Shift all sub-items by the current scroll position.
               x += animation[POSITION];
            }
         }
         int temp, adj;
         for (int i = 0; i < items.length; i++)
            if (items[i] != null)
            {
               temp = items[i].getPixelWidth();
               if (inline) // Adjust to center by height (as far as vertical alignment concerned).
               {
                  // A sub-item with 128 is centered vertically, and otherwise a composite with 256
                  // aligns it to the bottom. For h 20 and an item 12 high, adj is 4 or 8.
                  adj = items[i].is(128) ? h-items[i].getPixelHeight() >> 1 : (is(256) ? h - items[i].getPixelHeight() : 0);
                  items[i].paint(g, x, y+adj, color, shadow);
                  x += temp;
               }
               else
               {
                  // Otherwise the sub-items are printed down the screen.
                  adj = items[i].is(1024) ? w >> 1 : (is(512) ? w - temp : 0);
                  // A centered sub-item (1024) is handed the middle, since its own paint moves
                  // back by half its width. A composite with 512 right-aligns the sub-item.
                  items[i].paint(g, x + adj, y, color, shadow);
                  y += items[i].getPixelHeight();
               }
            }
      }
      else if (type == OPTION || type == KEY_OPTION)
      {
         // Options paint two lines: the option name and its value.
         // Option text is always centered.
         x += w >> 1;
         
         Text.drawText(g, Storage.optionStrings[id], x, y, true, w);
         
         y += Text.lineHeight[0];
         // 20480 is selected plus capturing: only the arrows are drawn, with zero width, while
         // waiting for a key.
         if (type == KEY_OPTION && is(20480))
         {
            Screen.drawSelectedArrows(g, x, y, 0, Text.lineHeight[0], type==KEY_OPTION, true, false);
         }
         else
         {
            Object displayString = Storage.getOptionValueString(id);
            if (selected)
            {
               // Shrink the printable area to provide place for arrows.
               w -= Screen.arrows.box[2]<<1;
               // The arrows hug the value text when it is narrower than the space.
               int tw = Text.getTextWidth(displayString, -1);
               if (tw < w) w = tw;
               Screen.drawSelectedArrows(g, x, y, w, Text.lineHeight[0], type==KEY_OPTION, true, false);
            }
            Text.drawText(g, displayString, -1, 0, x, y, true, w);
         }
      }
      else
      {
         // A non-centered selectable item always reserves the left arrow width, so its text does
         // not shift when it becomes selected.
         boolean selectable = isAnyOf(24576);
         
         if (center) x += w>>1;
         else if (selectable) x += Screen.arrows.box[2];
         
         if (selected)
            w -= Screen.arrows.box[2]<<1;
         
         if (type == CHAR)
         {
            int tw = Text.getCharWidth(typeInt, 0);
            if (selected && tw < w) w = tw;
            if (center) x -= tw>>1;
            Text.drawChar(g, typeInt, 0, x, y);
         }
         else if (type == STRING)
         {
            if (selected)
            {
               int tw = Text.getTextWidth(typeInt);
               if (tw < w) w = tw;
            }
            // If not selected, the right spacing is also available to the text.
            else w += spaceRight;
            // When unselected, the text may also use the right spacing, since no arrow is drawn
            // there.
            Text.drawText(g, typeInt, x, y, center, w);
         }
         else if (type == STRING_OBJ)
         {
            if (selected)
            {
               int tw = Text.getTextWidth(typeObject, typeInt);
               if (tw < w) w = tw;
            }
            else w += spaceRight;
            Text.drawText(g, typeObject, typeInt, 0, x, y, center, w);
         }
         else if (type == ENTITY)
         {
            Entity s = (Entity) typeObject;
            s.paint(g, center ? x-(s.getPixelWidth()>>1) : x, y);
         }
         else if (type == IMAGE)
         {
            Sprite2Data s = (Sprite2Data)typeObject;
            s.paint(g, center ? x-(s.box[2]>>1) : x, y, selection, 0);
         }
         else if (type == ARROW)
         {
            int flipFlags = typeInt;
            // Animate the position and paint!
            int count = (selection>>>16)&0xff;
            int pos = (selection>>>24)&0x7f;
            int dir = (selection>>>31)&0x1;
            int pixels = selection&0xffff;
            // The direction bit tells whether the position is currently increasing or decreasing.  It flips when the position reaches 0 or count.
            int box;
            // Painting advances the arrow one step per call, so the animation speed follows the
            // paint rate. With a range of 10 the position runs 0 to 10 and back again.
            int X = x, Y = y;
            // Advance the position in the current direction.
            if (dir == 0){++pos; if (pos>=count){dir = 1;}}
            else {--pos; if (pos<=0){dir = 0;}}
            // Re-assign the position and direction.
            selection &= 0xffffff;
            // Bits 24-31 were cleared just above, so only the position and direction are replaced;
            // the range and size in bits 0-23 are kept.
            selection |= (pos<<24) | (dir<<31);
            if (flipFlags == 0 || flipFlags == 1 || flipFlags == 3 || flipFlags == 2)
            {
               // For flips 0-3 the arrow spans range+pixels horizontally, the same width that
               // initDimensions measured.
               box = count+pixels;
               X += pos;
            }
            else
            {
               box = (pixels<<1)-1;
               Y += pos;
            }
            // Avoid a mid-cycle color change (while animating independently) by setting the color.
            g.setColor(color);
            // A centered arrow is placed by half of its box, not by its animated position.
            Screen.drawArrow(g, flipFlags, center ? X-(box>>1) : X, Y, pixels);
         }
         
         if (selected)
         {
            Screen.drawSelectedArrows(g, x, y, w, h, !is(262144), center, false);
         }
         
      }
   }
   
   /**
    * Declares that the specified option's value has changed, so that this item can mark itself for re-measuring.
    * @param optionId
    * @param newValue
    */
   void optionChanged(int optionId, int newValue, int stepsAtSpeed)
   {
      // 4194304 marks a measured item. An item that was never measured stays dirty.
      boolean dirty = !is(4194304);
      // If the item is a composite, pass down the information so that subitems can update themselves.
      if (type == COMPOSITE)
      {
         DialogItem[] items = (DialogItem[])typeObject;
         for (int i = 0; i < items.length; i++)
            if (items[i] != null)
            {
               // Sub-items are passed 0 steps, so progress advances only once per top-level call.
               items[i].optionChanged(optionId, newValue, 0); // steps at speed not to be used here
               // If the sub-item needs re-measuring, so does this item.
               dirty |= !items[i].is(4194304);
            }
      }
      
      // The language option re-measures every option and STRING item, but not STRING_OBJ items.
      if (optionId == Storage.OPTION_LANGUAGE)
      {
         if (type == OPTION || type == KEY_OPTION || type == STRING)
            dirty = true;
      }
      else if (optionId == id)
      {
         // Only a key option measures its current value, so only it changes size.
         if (type == KEY_OPTION)
            dirty = true;
      }
      
      set(4194304, !dirty);
      Screen.advanceProgress(stepsAtSpeed);
   }
}
