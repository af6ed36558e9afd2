/*
 * Draws a Gomoku board of X and 0 cell images with a cursor, a vertical scroll bar, a pop-up menu
 * and a game-over box, and turns key presses into cursor moves, menu actions and calls on the AI
 * object. Painting has two phases. When clearDisplay is set, paint wipes the screen, draws the
 * whole scene for midlet.mode and clears the flag. Later repaints only redraw the visible board
 * rows, the menu or the game-over box over the last frame. The ai field must be set and updateSize
 * called before the first game paint, since both read the AI's board size.
 */
package Gomoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GomokuCanvas extends Canvas
{
    /**
     * Owner whose mode field selects what paint draws and what keys do; also used to exit.
     */
    public Gomoku_2 midlet;
    public GomokuAi ai;
    
    /**
     * When true, the next paint wipes the screen and redraws everything for the current mode;
     * paint resets it, so later repaints draw only the changed parts.
     */
    public boolean clearDisplay = true;
    
    /**
     * Images stay null if loading fails, and every draw of them is guarded by a null check.
     */
    public Image introIm = null;
    public Image cXIm = null;
    public Image c0Im = null;
    /**
     * Inverted cell images mark the cell under the cursor.
     */
    public Image cInvXIm = null;
    public Image cInv0Im = null;
    
    // отображаемая на экране доска
    public int BOARDVISIBLEWIDTH = 9;
    public int BOARDVISIBLEHEIGHT = 9;   // размер видимой доски
    /**
     * Each cell takes 6 pixels plus a 2-pixel border, so 9 columns give 56; updateSize recomputes
     * the width from the AI's board width.
     */
    public int RECTWIDTH = 6 * BOARDVISIBLEWIDTH + 2;   // размеры доски на экране
    public int RECTHEIGHT = 6 * BOARDVISIBLEHEIGHT + 2;
    /**
     * Height of the scroll-bar thumb: the rectangle height scaled by visible rows over total rows,
     * e.g. 9 rows shown of 15 gives 56*9/15 = 33.
     */
    public int SCROLLHEIGHT = RECTHEIGHT * BOARDVISIBLEHEIGHT / 9;
    public int upY = 3;   // видимая верхняя строка доски
    /**
     * scrY is the cursor's row inside the visible window and stays equal to selY - upY; the start
     * values 7 - 3 = 4 agree.
     */
    public int scrY = 4;  // координаты курсора  
    /**
     * selX and selY are the cursor's board column and row.
     */
    public int selX = 7;
    public int selY = 7;
    
    public boolean menuMode = false;  // показать меню
    public boolean shortMenu = false; // скрыть пункт Continue
    public int newMode = 0;               // какой будет новый режим после выхода из меню (0 - не менять)
    /**
     * menuUpItemInd is the item shown on the first of the three menu rows, menuSelItemInd the
     * selected item, and menuScrItemInd the row (0 to 2) that holds it.
     */
    public int menuUpItemInd = 0;         // видимые пункты меню
    public int menuSelItemInd = 0;
    public int menuScrItemInd = 0;
    public final static byte menuScrItemsCount = 3;              // число видимых пунктов меню
    public final static byte menuItemsCount = 5;               // полное число пунктов меню
    
    public boolean showTopScore = false;

    /**
     * Items 2 and 3 are rewritten on each menu paint to show the current level and board size; the
     * index order matches the cases of the FIRE handler.
     */
    public String[] menuItem = 
       new String[] { "Continue", "New game", "Level 1", "Board 15", "Exit" };
    
    public volatile boolean waitForRepaint = false;
    /**
     * Set when the board size changes in the menu, so that choosing Continue starts a new game
     * instead of resuming.
     */
    public boolean noContinue = false;
       
    /**
     * An IOException stops the loading and is only logged, leaving any image not yet loaded null.
     */
    public GomokuCanvas(Gomoku_2 midlet)
    {
      this.midlet = midlet;
      try
      {
        introIm = Image.createImage("/Gomoku/intro.png");
        cXIm = Image.createImage("/Gomoku/x.png");
        c0Im = Image.createImage("/Gomoku/0.png");
        cInvXIm = Image.createImage("/Gomoku/invx.png");
        cInv0Im = Image.createImage("/Gomoku/inv0.png");
      }
      catch(IOException e)
      {
        System.err.println("Unable to locate or read picture file");
      }  
    }
    
    /**
     * Writes the mode, level, board size, cursor, scroll position and every cell to the first
     * record of the store Gomoku_2.RSNAME. A failure is only logged.
     */
    public void saveAll()
    {
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(midlet.mode);
        out.writeByte(ai.plys);
        out.writeByte(ai.BOARDWIDTH);
        out.writeByte(selX);
        out.writeByte(selY);
        out.writeByte(upY);
        out.writeByte(scrY);
        for (int i=0; i<ai.BOARDHEIGHT; i++)
          for (int j=0; j<ai.BOARDWIDTH; j++)
            out.writeByte(ai.gameBoard[i][j]);
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(Gomoku_2.RSNAME, true);
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
      }
      catch(Exception e)
      {
        System.err.println("Unable to save the game");
      }
    }

    /**
     * Reads back what saveAll wrote: the AI starts a new game of the saved size and replays the
     * saved stones, then the cursor is restored and newMode is set to the saved mode, so that the
     * intro menu offers Continue. A missing or unreadable record leaves the defaults.
     */
    public void loadAll()
    {
      try
      {
        RecordStore rs = RecordStore.openRecordStore(Gomoku_2.RSNAME, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int mode = in.readByte();
        ai.plys = in.readByte();
        ai.BOARDWIDTH = in.readByte();
        ai.BOARDHEIGHT = ai.BOARDWIDTH;
        int x = in.readByte(), y = in.readByte(), up = in.readByte(), scr = in.readByte();
        ai.newGame();
        for (int i=0; i<ai.BOARDHEIGHT; i++)
          for (int j=0; j<ai.BOARDWIDTH; j++)
            ai.setStone(i, j, in.readByte());
        selX = x; selY = y; upY = up; scrY = scr;
        midlet.mode = Gomoku_2.MODEINTRO;
        newMode = mode;
      }
      catch(Exception e)
      {
        // no saved game
      }
    }
    
    /**
     * Draws board row i, column j at x = 2 + 6*j and y = 2 + 6*(i - upY), e.g. row 5, column 2
     * with upY 3 lands at (14, 14). Empty cells draw nothing and rely on the white fill done
     * earlier in paint. The cursor cell uses the inverted image and a black frame one pixel up and
     * left of it.
     */
    public void drawCell(Graphics g, int i, int j)
    {
      if ((j == selX) && (i == selY))
      {
        if ((ai.gameBoard[i][j] == GomokuAi.CX) && (cInvXIm!=null))
        {
          g.drawImage(cInvXIm, 2 + j*6, 2 + (i - upY)*6, Graphics.TOP|Graphics.LEFT);
        }
        if ((ai.gameBoard[i][j] == GomokuAi.C0) && (cInv0Im!=null))
        {
          g.drawImage(cInv0Im, 2 + j*6, 2 + (i - upY)*6, Graphics.TOP|Graphics.LEFT);
        }
        g.setColor(0, 0, 0);
        g.drawRect(1 + j*6, 1 + (i - upY)*6, 6, 6);
      }
      else
      {
        if ((ai.gameBoard[i][j] == GomokuAi.CX) && (cXIm!=null))
        {
          g.drawImage(cXIm, 2 + j*6, 2 + (i - upY)*6, Graphics.TOP|Graphics.LEFT);         
        }
        if ((ai.gameBoard[i][j] == GomokuAi.C0) && (c0Im!=null))
        {
          g.drawImage(c0Im, 2 + j*6, 2 + (i - upY)*6, Graphics.TOP|Graphics.LEFT);
        }
      }
    }
      
    protected void paint(Graphics g)
    { 
      int i,j;
      if (clearDisplay)
      {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        switch(midlet.mode)
        {
          case Gomoku_2.MODEINTRO:  {if (introIm!=null) {g.drawImage(introIm, 0, 0, Graphics.TOP|Graphics.LEFT);} break;}
          case Gomoku_2.MODEGAME:
          {
            g.setColor(0x000000);
            // scroll rectangle
            g.drawRect(0, 0, 3 + RECTWIDTH, RECTHEIGHT);
            g.drawLine(RECTWIDTH, 1, RECTWIDTH, RECTHEIGHT);
            // The thumb top follows upY: upY 6 on a 15-row board gives 1 + 336/15 = 23, so the
            // 33-pixel thumb ends at 56, the rectangle's bottom.
            g.fillRect(RECTWIDTH + 1, 1 + upY*RECTHEIGHT/ai.BOARDHEIGHT, 2, SCROLLHEIGHT);
            for(i=upY; i<upY+BOARDVISIBLEHEIGHT; i++)
            {
              for(j=0; j<ai.BOARDWIDTH; j++)
              {
                drawCell(g, i, j);
              }
            }
          }
          break;
          default:
          {
          }
        }
        // Cleared so that later repaints take the incremental branch below.
        clearDisplay = false;
      }
      else
      {
        if (menuMode)
        {
          //paint menu
          menuItem[2] = "Level "+ai.plys;
          menuItem[3] = "Board "+ai.BOARDWIDTH;
          
          g.setColor(0xFFFFFF);
          g.fillRect(12, 6, 66, 46);
          g.setColor(0x000000);
          g.drawRect(12, 6, 66, 46);
          int menuItemHeight = 10;
          int firstItem=0;
          // With Continue hidden, four items share the scroll track, so each step is taller: 11
          // pixels instead of 10.
          if (shortMenu) 
          {
            menuItemHeight=11; firstItem=1;
          }
          g.drawLine(74, 6, 74, 52);
          // Track marker for the selection: full menu with item 4 selected gives y = 7 + 4*9 = 43,
          // covering rows 43 to 52, down to the box's bottom edge.
          g.fillRect(75, 7 + (menuSelItemInd-firstItem)*(menuItemHeight - 1), 3, menuItemHeight);
          for (i = 0; i < menuScrItemsCount; i++) 
          {
            // Row i shows item (menuUpItemInd + i - firstItem) mod (5 - firstItem) + firstItem, so
            // the list wraps and a hidden Continue is skipped; e.g. full menu with menuUpItemInd 4
            // shows 4, 0, 1, short menu with 1 shows 1, 2, 3. The selected row is skipped here and
            // drawn afterwards in white on a black bar.
            if (i != menuScrItemInd)
              g.drawString
              ( menuItem[(menuUpItemInd + i - firstItem) % (menuItemsCount - firstItem) + firstItem], 
                16, 10 + i*14, Graphics.TOP|Graphics.LEFT); 
          }
          g.fillRect(15, 8 + menuScrItemInd*14, 57, 14);
          // print selected item
          g.setColor(0xFFFFFF);
          g.drawString
          ( menuItem[(menuUpItemInd + menuScrItemInd - firstItem) % (menuItemsCount - firstItem) + firstItem], 
            16, 10 + menuScrItemInd*14, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
          // show gameover message
          if (midlet.mode==Gomoku_2.MODEGAMEOVER)
          {
            // Same box as the menu, drawn over the last board frame.
            g.setColor(0xFFFFFF);
            g.fillRect(12, 6, 66, 46);
            g.setColor(0x000000);
            g.drawRect(12, 6, 66, 46);
            g.drawString("Game over!", 16, 10, Graphics.TOP|Graphics.LEFT);
            // print "You won/lose"
            if (ai.winner!=GomokuAi.CEMPTY)
            switch(ai.player)
            {
              case GomokuAi.CX: {g.drawString("You win!", 16, 24, Graphics.TOP|Graphics.LEFT); break;}
              case GomokuAi.C0: {g.drawString("You lose!", 16, 24, Graphics.TOP|Graphics.LEFT); break;}
            }
          }
          else
          {
            if (midlet.mode==Gomoku_2.MODEINTRO) 
            {
              // intro screen is drawn only on full repaint
            }
            else
            {
              // DRAW GAME - some cells has been changed
              g.setColor(0xFFFFFF);
              // Wipes only the inside of the board rectangle and track, keeping the outer frame,
              // then redraws the divider and the thumb at the current upY.
              g.fillRect(1, 1, RECTWIDTH + 2, RECTHEIGHT - 1);
              g.setColor(0x000000);
              g.drawLine(RECTWIDTH, 1, RECTWIDTH, RECTHEIGHT);
              g.fillRect(RECTWIDTH + 1, 1 + upY*RECTHEIGHT/ai.BOARDHEIGHT, 2, SCROLLHEIGHT);
            
              // Only the BOARDVISIBLEHEIGHT rows from upY are redrawn, the ones mapped inside the
              // rectangle.
              for(i=upY; i<upY+BOARDVISIBLEHEIGHT; i++)
              {
                for(j=0; j<ai.BOARDWIDTH; j++)
                {
                  drawCell(g, i, j);
                }
              }
              waitForRepaint = false;
            }
          }
        }
      }
    }
    
    /**
     * A key press while the top-score flag is set only clears it. Otherwise the selection moves
     * up, wrapping from firstItem to item 4, and the highlight row moves up; once it is at row 0
     * the window scrolls back one item instead. Adding 5 - 1 - 2*firstItem before the modulo keeps
     * it non-negative: full menu, 0 becomes 4; short menu, 1 becomes (1+2)%4+1 = 4.
     */
    public void prevMenuItem()
    {
      if (showTopScore) 
      {
        showTopScore = false;
        repaint();
        return;
      }
      int firstItem=0;
      if (shortMenu) { firstItem=1; };
      menuSelItemInd--;
      if (menuSelItemInd<firstItem) { menuSelItemInd = menuItemsCount-1; };
      menuScrItemInd--;
      if (menuScrItemInd<0)
      {
        menuScrItemInd = 0;
        menuUpItemInd = (menuUpItemInd + menuItemsCount - 1 - 2*firstItem)%(menuItemsCount - firstItem) + firstItem;
      }
      repaint();
    }
    
    /**
     * Mirror of prevMenuItem: the selection wraps from 4 back to firstItem, and when the highlight
     * passes the last visible row it stays there and the window scrolls one item, e.g. short menu
     * with menuUpItemInd 4 gives (4+1-1)%4+1 = 1.
     */
    public void nextMenuItem()
    {
      if (showTopScore)
      {
        showTopScore = false;
        repaint();
        return;
      }
      int firstItem=0;
      if (shortMenu) { firstItem=1; };
      menuSelItemInd++;
      if (menuSelItemInd>menuItemsCount-1) { menuSelItemInd = firstItem; };
      menuScrItemInd++;
      if (menuScrItemInd>menuScrItemsCount-1)
      {
        menuScrItemInd = menuScrItemsCount-1;
        menuUpItemInd = (menuUpItemInd + 1 - firstItem)%(menuItemsCount - firstItem) + firstItem;
      }
      repaint();
    }
    
    /**
     * Moves the cursor up a row, clamped at row 0. When it gets closer than 2 rows to the window
     * top and the window can still scroll, the window moves instead and scrY stays 2: upY 3, selY
     * 5 becomes upY 2, selY 4.
     */
    public void moveUp()
    {
      selY--;
      if (selY<0) { selY=0; }  
      else
      {
        scrY--;
        if (scrY<2)  // курсор залез на 2 строки до верхней границы
        {
          if (upY>0) 
          {
            upY--;
            scrY = 2;
          }
        }
      }
      repaint();    
    }

    /**
     * Same rule at the bottom: scrY may not pass BOARDVISIBLEHEIGHT - 3 (6 for nine rows) while
     * upY is below BOARDHEIGHT - 9. On a 9-row board upY stays 0 and the cursor just walks to the
     * last row.
     */
    public void moveDown()
    {
      selY++;
      if (selY>(ai.BOARDHEIGHT-1)) {selY=(ai.BOARDHEIGHT-1);}
      else
      {
        scrY++;
        if (scrY>(BOARDVISIBLEHEIGHT-3))  // курсор залез на 2 строки до нижней границы
        {
          if (upY<(ai.BOARDHEIGHT-BOARDVISIBLEHEIGHT))
          {
            upY++;
            scrY = BOARDVISIBLEHEIGHT-3;
          }
        }
      }
      repaint();
    }
    
    /**
     * Recomputes the thumb height and rectangle width from the AI's board size; the visible height
     * stays 9 rows, so on a 9x9 board the thumb fills the whole track. Must run after ai is set
     * and after each size change.
     */
    public void updateSize()
    {
      SCROLLHEIGHT = RECTHEIGHT * BOARDVISIBLEHEIGHT / ai.BOARDHEIGHT;
      BOARDVISIBLEWIDTH = ai.BOARDWIDTH;
      RECTWIDTH = 6 * BOARDVISIBLEWIDTH + 2;
    }

    /**
     * Dispatches on menuMode first, then on midlet.mode. Raw digit key codes are checked before
     * getGameAction, so they take priority over any game action mapped to the same key.
     */
    public void keyPressed(int keyCode)
    {  
      if (menuMode)
      {
        // Key code -12 closes the menu; a full repaint follows except in game over, where the
        // incremental paint redraws the game-over box over the last frame.
        if (keyCode==-12)
        {
          menuMode = false;
          clearDisplay = (midlet.mode!=Gomoku_2.MODEGAMEOVER);
          repaint();
        }
        else
        if (keyCode=='2') { prevMenuItem(); }
        else
        if (keyCode=='8') { nextMenuItem(); }
        else
        if (keyCode=='4')
        {
          // Key 4 lowers the selected option: level 2 goes to 1, and the board shrinks by one down
          // to 9. The board stays square, and a size change makes Continue start a new game.
          switch(menuSelItemInd)
          {
            case 2: 
              if(ai.plys==2)
              {
                ai.plys--;
                repaint();
              };
              break;
            case 3: 
              if(ai.BOARDWIDTH>9)
              {
                ai.BOARDWIDTH--;
                ai.BOARDHEIGHT = ai.BOARDWIDTH;    // на экране размер доски изменится при выходе из меню
                noContinue = true;
                updateSize();
                repaint();
              };
              break;
          }
        }
        else
        if (keyCode=='6')
        {
          // Key 6 raises level 1 to 2 and grows the board by one up to 15.
          switch(menuSelItemInd)
          {
            case 2: 
              if(ai.plys==1)
              {
                ai.plys++;
                repaint();
              };
              break;
            case 3: 
              if(ai.BOARDWIDTH<15)
              {
                ai.BOARDWIDTH++;
                ai.BOARDHEIGHT = ai.BOARDWIDTH;    // на экране размер доски изменится при выходе из меню
                noContinue = true;
                updateSize();
                repaint();
              };
              break;
          }
        } 
        else
        switch(getGameAction(keyCode))
        {
          case Canvas.UP:
          {
             prevMenuItem();
             break;
          }
          case Canvas.DOWN:
          {
             nextMenuItem();
             break;
          }
          case Canvas.FIRE:
          {
            // Continue first applies a pending newMode with a full redraw; otherwise it starts a
            // new game through the AI after a size change, or else just redraws the board in full.
            switch(menuSelItemInd)
            {
              case 0: menuMode=false;  // continue
                      if (newMode!=0)
                      {
                        midlet.mode = newMode;
                        newMode = 0;
                        clearDisplay = true;
                        repaint();
                      }
                      else
                      {
                        if (noContinue)
                        {
                          noContinue = false;
                          newMode = 0;
                          menuMode = false;
                          ai.newGame();
                        }
                        else
                        {
                          clearDisplay = true;
                          repaint();
                        }
                      }
                      break;
              // Drops any pending mode and starts over through the AI.
              case 1: newMode = 0; // new game
                      menuMode=false;
                      ai.newGame();
                      break;
              // Level and board change only with keys 4 and 6; FIRE on them does nothing.
              case 2: break;              // level
              case 3: break;              // board
              case 4: midlet.exitMIDlet(); // exit
                      break;
            }
            break;
          }
        }
      }
      else
      {
        switch (midlet.mode)
        {
          // In play, movement and placing are ignored while ai.thinking is set.
          case Gomoku_2.MODEGAME:
          {
            switch(keyCode)
            {
              case -12:
              { // exit
                saveAll();
                midlet.exitMIDlet();
                break;
              }
              case '2':
              {
                if(!ai.thinking)
                {
                moveUp();
                }
                break;
              }
              case '8':
              {
                if(!ai.thinking)
                {
                moveDown();
                }
                break;
              }
              case '4':
              {
                if(!ai.thinking)
                {
                // Columns clamp to 0..BOARDWIDTH-1; the whole width is always drawn, so no
                // horizontal scrolling is needed.
                selX--;
                if (selX<0)
                {
                  selX=0;
                }
                repaint();
                }
                break;
              }
              case '6':
              {
                if(!ai.thinking)
                {
                selX++;
                if (selX>=ai.BOARDWIDTH)
                {
                  selX=ai.BOARDWIDTH-1;
                }
                repaint();
                }
                break;
              }
              case '5':
              {
                if(!ai.thinking)
                {
                // ai.move takes the row first, then the column.
                ai.move(selY, selX);
                }
                break;
              }
              default:
              switch(getGameAction(keyCode))
              {
                case Canvas.UP:
                {
                  if(!ai.thinking)
                  {
                  moveUp(); 
                  }
                  break;
                }
                case Canvas.DOWN:
                {
                  if(!ai.thinking)
                  {
                  moveDown();
                  }
                  break;
                }
                case Canvas.LEFT:
                {
                  if(!ai.thinking)
                  {
                  selX--;
                  if (selX<0)
                  {
                    selX=0;
                  }
                  repaint();
                  }
                  break;
                }
                case Canvas.RIGHT:
                {
                  if(!ai.thinking)
                  {
                  selX++;
                  if (selX>=ai.BOARDWIDTH)
                  {
                    selX=ai.BOARDWIDTH-1;
                  }
                  repaint();
                  }
                  break;
                }
                // FIRE opens the menu; shortMenu and the menu indices keep their previous values.
                case Canvas.FIRE:
                {
                  saveAll();
                  menuMode = true;
                  repaint();
                  break;
                }
                default: break;
              }
            }
            break;
          }
          // After a game ends, FIRE opens the short menu with New game on the top row and
          // selected.
          case Gomoku_2.MODEGAMEOVER:
          {
            switch(keyCode)
            {
              case -12:
              { // exit
                midlet.exitMIDlet();
                break;
              }
              default:
              switch(getGameAction(keyCode))
              {
                case Canvas.FIRE:
                {
                  shortMenu = true;
                  menuUpItemInd = 1;
                  menuSelItemInd = 1;
                  menuScrItemInd = 0;
                  menuMode = true;
                  repaint();
                }
                default: break;
              }
            }
            break;
          }
          case Gomoku_2.MODEINTRO: 
          {
            switch(keyCode)
            {
              case -12:
              { // exit
                midlet.exitMIDlet();
                break;
              }
              default:
              switch(getGameAction(keyCode))
              {
                case Canvas.FIRE:
                {
                  // Continue is shown only when newMode holds a mode other than 0 or game over.
                  shortMenu = (newMode==0)||(newMode==Gomoku_2.MODEGAMEOVER);
                  if (shortMenu)
                  {
                    menuUpItemInd = 1;
                    menuSelItemInd = 1;
                    menuScrItemInd = 0;
                  }
                  menuMode = true;
                  repaint();
                }
                default: break;
              }
            }
            break;
          }
          default: {}
        }
      }
    }
    
}
