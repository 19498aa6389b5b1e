/*
 * Runs the per-tick behaviour of every non-hero sprite in this list, draws their overlays and
 * answers wall and floor probes for them. Each sprite owns a row of shorts from get(index), and
 * the accessors below name its slots. updateEntity branches on the sprite's type code and most
 * paths end in commitFrame. updateMonster picks a new state once a sprite reaches a decision
 * action, and paintEffects draws health, timer and beam graphics. The hero is sprite 0 of
 * GameCanvas.gameScreen, but while gameScreen.carriedSprite is not -1 the sprite it names in
 * GameCanvas.spriteList is the target instead; results reach other code through gameScreen fields
 * such as supportSprite, focusedSprite, touchedItem, slotTable, stageRecords and collectedCount.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import game.engine.Arena;
import game.engine.FrontSpriteList;

/**
 * Keeps per-sprite state in slots 0 to 11 of the row returned by get(index): home x and y, frame,
 * phase, timer, health, step, level, cooldown, fade timer, count and counter. Many slots mean
 * different things for different type codes, so read a slot's use from the branch of the type at
 * hand rather than from the accessor name.
 */
public class MonsterAi extends FrontSpriteList {

   /**
    * Single generator for every random pick in this class. Most picks use
    * Math.abs(random.nextInt()) % n or getRandomUpTo(n). A few use the raw signed remainder, such
    * as the bonus-damage roll and the drift sign of type 117.
    */
   private Random random = new Random();

   /**
    * Slot 0. updateEntity reads a home of x 0 and y 0 as not yet set and runs its first-update
    * setup while both stay 0. After that the recorded position anchors patrol limits, travel
    * ranges and respawn records.
    */
   public short getHomeX(int index) {
      return get(index)[0];
   }
   /**
    * Each setter narrows its int argument to short, so a value outside -32768 to 32767 wraps;
    * 40000, for example, is stored as -25536.
    */
   private void setHomeX(int index, int x) {
       get(index)[0] = (short)x;
   }

   public short getHomeY(int index) {
      return get(index)[1];
   }
   private void setHomeY(int index, int y) {
       get(index)[1] = (short)y;
   }

   /**
    * Slot 2, a general tick counter whose meaning is set per type. It is the beam clock of type
    * 501 in paintEffects, a lifetime or cooldown counter for many types, and the travel distance
    * of type 8.
    */
   private short getFrame(int index) {
      return get(index)[2];
   }
   public void setFrame(int index, int frame) {
       get(index)[2] = (short)frame;
   }

   /**
    * Slot 3, mostly a once-only latch: 0 means ready and a non-zero value means the action it
    * guards has already fired, such as a projectile spawn or a contact hit. Types 117 and 307 use
    * it as a counter instead.
    */
   private short getPhase(int index) {
      return get(index)[3];
   }
   private void setPhase(int index, int phase) {
       get(index)[3] = (short)phase;
   }

   /**
    * Slot 4, the hit latch. The hit code sets it to 1 when damage lands and back to 0 only on a
    * tick with no hit damage, so one continuous contact deals damage once.
    */
   private short getTimer(int index) {
       return get(index)[4];
   }
   private void setTimer(int index, int timer) {
       get(index)[4] = (short)timer;
   }

   /**
    * Slot 5. On the first update it is loaded from column 2 of the level row, and hits lower it.
    * paintEffects draws it as a fraction of that same column.
    */
   public short getHealth(int index) {
       return get(index)[5];
   }

   public void setHealth(int index, int health) {
       get(index)[5] = (short)health;
   }

   /**
    * Slot 6. For sprites that take hits it holds the contact damage from column 3 of the level
    * row, which updateEntity passes to damageHero once per touch. Type 307 reuses it as a
    * per-action tick counter that times its projectile spawn, and type 115 as its downward speed.
    */
   private short getStep(int index) {
      return get(index)[6];
   }
   private void setStep(int index, int step) {
      get(index)[6] = (short)step;
   }

   /**
    * Slot 7, a row index into the GameUtil short table, read with GameUtil.getShortCell(level,
    * column). Column 2 serves as full health and column 3 as the damage value handed to spawned
    * projectiles. Type 12 stores a random number here instead.
    */
   public short getLevel(int index) {
      return get(index)[7];
   }
   private void setLevel(int index, int level) {
      get(index)[7] = (short)level;
   }

   /**
    * Slot 8, the health-bar clock. A hit sets it to 1, and paintEffects draws the bar while it is
    * non-zero, raising it by one each paint and clearing it after 30.
    */
   private short getCooldown(int index) {
       return get(index)[8];
   }
   private void setCooldown(int index, int cooldown) {
       get(index)[8] = (short)cooldown;
   }

   /**
    * Slot 9. For types 301, 305 and 307, once it is non-zero it is raised each tick while the
    * sprite is not carried, and the sprite is removed when it passes 60. In updateMonster a
    * non-zero value, like a non-zero slot 11, stops the types of the patrol-reset branch from
    * going back to state 0.
    */
   private short getFadeTimer(int index) {
       return get(index)[9];
   }
   public void setFadeTimer(int index, int timer) {
       get(index)[9] = (short)timer;
   }

   /**
    * Slot 10, a general per-type value. It serves as the decision counter in updateMonster, the
    * sideways drift of 117, the horizontal speed of 115, the pending bounce count of 408 and the
    * contact marker of pushable types 10 and 55.
    */
   public short getCount(int index) {
       return get(index)[10];
   }
   public void setCount(int index, int count) {
       get(index)[10] = (short)count;
   }

   /**
    * Slot 11. Type 303 counts ticks here for the 100-tick wait in updateMonster, and type 500
    * counts its end sequence here once its health is gone.
    */
   public short getCounter(int index) {
       return get(index)[11];
   }

   public void setCounter(int index, int counter) {
       get(index)[11] = (short)counter;
   }

   /**
    * Reads and writes the same slot 11 as getCounter and setCounter, so the two pairs are
    * interchangeable.
    */
   public short getAltCounter(int index) {
       return get(index)[11];
   }

   public void setAltCounter(int index, int counter) {
       get(index)[11] = (short)counter;
   }

   /**
    * Passes the flag unchanged to FrontSpriteList; the only state this class adds is the random
    * generator.
    */
   public MonsterAi(boolean selfAware) {
      super(selfAware);
   }

   /**
    * Draws the overlay for one sprite. In state 0 only type 501 draws: a beam of three nested
    * bands that widens leftward from its raw position, after which the method returns. Otherwise
    * sprites above type 300 with a running cooldown draw a health bar and type 101 draws a
    * shrinking bar, both shifted by the Arena camera position.
    */
   public void paintEffects(Graphics g, int index) {
      if (GameCanvas.state == 0) {
         if (getType(index) == 501) {
            // Frame advances once per paint, not per update, so the beam grows at the paint rate.
            setFrame(index, getFrame(index) + 1);
            short height = getFrame(index);
            // Height equals the frame, held at 24 from frame 24 onward: frame 10 gives a 10-pixel
            // beam and frame 27 gives 24.
            if ((getFrame(index) < 30) && (getFrame(index) >= 24)) {
               height = 24;
            }
            if (height > 24) {
               height = 24;
            }
            int top = 0x4aacf8;
            int middle = 0xa8f8f8;
            int bottom = 0xf8f6f0;
            // Nothing is drawn until height reaches 5, that is until frame 5. From then on count
            // grows by one per paint, and the beam spans count * 20 pixels ending at the sprite's
            // x, so with count 3 it covers x - 60 to x.
            if (height >= 5) {
               setCount(index, getCount(index) + 1);
               g.setColor(top);
               // The three rectangles share one horizontal span and are centred on y, each one
               // pixel shorter at top and bottom than the one before. With height 24 at y 100 they
               // start at rows 88, 89 and 90 and are 24, 22 and 20 tall, so each later colour
               // covers the middle of the earlier one.
               g.fillRect(getX(index) - (getCount(index) * 20),  getY(index) - height/2, getCount(index) * 20, height);

               g.setColor(middle);
               g.fillRect(getX(index) - (getCount(index) * 20),  getY(index) - height/2 + 1, getCount(index) * 20, height - 2);
               g.setColor(bottom);
               g.fillRect(getX(index) - (getCount(index) * 20),  getY(index) - height/2 + 2, getCount(index) * 20, height - 4);
            }

            // After frame 30 the title scene's fade rises by 32 each paint and is held at 255;
            // starting from 0 it reaches 255 on the eighth paint (8 * 32 = 256, clamped).
            if (getFrame(index) > 30) {
               if (GameCanvas.titleScene.fadeAlpha < 255) {
                  GameCanvas.titleScene.fadeAlpha += 32;
               }
               if (GameCanvas.titleScene.fadeAlpha > 255) {
                  GameCanvas.titleScene.fadeAlpha = 255;
               }
            }
         }
         return;
      }
      // Only types above 300 with a non-zero cooldown draw a bar, so the bar appears after a hit
      // and goes away about 30 paints later.
      if ((getType(index) > 300)
            && (getCooldown(index) != 0)) {
           // The bar sits 5 pixels above the sprite's box top, spans the box width, and is moved
           // to screen space by subtracting the camera position.
           int left = getX(index) + getOffsetX(index);
           int width = getWidth(index);
           int top = getY(index) +  getOffsetY(index) - 5;
           // Health in thousandths of full health, where full health is column 2 of the level row.
           // Health 50 of 200 gives 250, and a 40-pixel box then gets a 10-pixel fill (250 * 40 /
           // 1000).
           int hp = (getHealth(index) * 1000) / GameUtil.getShortCell(getLevel(index), 2);

           int white = 0xffffff;
           int red = 0xff0000;
           g.setColor(white);
           // The outline is 4 pixels tall and the fill 2 pixels tall, one pixel inside it.
           g.drawRect(left - Arena.getCameraX(), top - Arena.getCameraY(), width, 4);
           g.setColor(red);
           int fill = (hp * width)/1000;
           // After a killing hit, health below zero would give a negative width, so the fill is
           // held at 0.
           if (fill < 0) fill = 0;
           g.fillRect(left - Arena.getCameraX(), top + 1 - Arena.getCameraY(), fill, 2);
           // The clock advances here, so the bar's lifetime is counted in paints: a hit sets 1, it
           // runs to 31, then goes back to 0.
           setCooldown(index, getCooldown(index) + 1);
           if (getCooldown(index) > 30) {
               setCooldown(index, 0);
           }
        }
      else if (getType(index) == 101) {
         Integer.parseInt(getText(index));
         int width = 26 * 2;
         int height = 5;
         int left = getX(index) - width/2 - Arena.getCameraX();
         int top = getY(index)+ getOffsetY(index)  - 10 - Arena.getCameraY();
         if (!GameCanvas.gameScreen.puzzleActive) {
            g.setColor(0xffffff);
            g.drawRect(left, top - 4, width, height);
            // The fill is 51 minus the frame pixels long, so it shrinks one pixel for each frame
            // that updateEntity counts for this type. It is drawn only while frame is below 50;
            // frame 10, for instance, gives 41 pixels.
            if (width - 2 - getFrame(index) > 0) {
               g.setColor(0xf5930b);
               g.fillRect(left + 1, top - 3, width - 1 - getFrame(index), height - 1);
            }
         }
      }
   }


   /**
    * Picks the next state for one sprite once its current action calls for a decision, and does
    * nothing in state 0. Each type branch reads the hero, or the carried sprite, through
    * GameCanvas.gameScreen. It then chooses from relative position, the slot counters and random
    * picks, and writes the result through setState, setAction and setFacingLeft.
    */
   public void updateMonster(int index) {
      if (GameCanvas.state == 0) {
         return;
      }
      // Type 501 sprites in actions 0 to 3 are removed whenever this runs; only actions 4 and
      // above stay.
      if (getType(index) == 501) {
         if (getAction(index) < 4) {
            kill(index, true);
         }
      }
      else if (getType(index) == 500) {
         // Type 500 decides only in actions 1, 6 and 12. It first turns toward the hero's own x,
         // even when a sprite is carried.
         if ((getAction(index) == 1)
               || (getAction(index) == 6)
               || (getAction(index) == 12)) {
            if (getX(index) < GameCanvas.gameScreen.getX(0)) {
               this.setFacingLeft(index, false);
            }
            else {
               this.setFacingLeft(index, true);
            }
            // Index 2 describes this sprite's box and index 1 the target's box, which the block
            // below switches to the carried sprite when there is one.
            int left2 = getX(index) + getOffsetX(index);
            int top2  = getY(index) + getOffsetY(index);
            int width2 = getWidth(index);
            int height2 = getHeight(index);
            int left1 = GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getOffsetX(0);
            int top1  = GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0);
            int width1 = GameCanvas.gameScreen.getWidth(0);
            int height1 = GameCanvas.gameScreen.getHeight(0);

            if (GameCanvas.gameScreen.carriedSprite != -1) {
               left1 = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
                     + GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite);
               top1  = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
                     + GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite);
               width1 = GameCanvas.spriteList.getWidth(GameCanvas.gameScreen.carriedSprite);
               height1 = GameCanvas.spriteList.getHeight(GameCanvas.gameScreen.carriedSprite);
            }

            // Above a third of full health, a decision made with count above 2 is an attack and
            // any other is a move. Count is zeroed after an attack and raised by one after every
            // decision at 296. Decisions therefore run move, move, move, attack from the start,
            // then repeat move, move, attack.
            if (getHealth(index) > GameUtil.getShortCell(getLevel(index), 2)/3) {
               if (getCount(index) > 2) {
                  // For an attack, this sprite's bottom is compared with the target's bottom to
                  // set the state first. More than 10 pixels lower gives state 0, more than 40
                  // higher gives state 2, and otherwise the state is left alone. setAction then
                  // replaces the action with 4 or 10, picked evenly. With the target's bottom at
                  // 200, a bottom at 215 takes the first case and one at 150 the second.
                  if (top2 + height2 > top1 + height1 + 10) {
                     setState(index, 0, 0);
                     if ((Math.abs(random.nextInt()) % 2) == 0) {
                        setAction(index, (byte)4);
                     }
                     else {
                        setAction(index, (byte)10);
                     }
                  }
                  else if (top2 + height2 < top1 + height1 - 40) {
                     setState(index, 2, 0);
                     if ((Math.abs(random.nextInt()) % 2) == 0) {
                        setAction(index, (byte)4);
                     }
                     else {
                        setAction(index, (byte)10);
                     }
                  }
                  else {
                     if ((Math.abs(random.nextInt()) % 2) == 0) {
                        setAction(index, (byte)4);
                     }
                     else {
                        setAction(index, (byte)10);
                     }
                  }
                  setCount(index, 0);
               }
               else {
                  // A move compares the same bottoms with 20 pixels of slack. More than 20 above
                  // the target gives state 2, more than 20 below gives state 0, and anything
                  // within that band gives state 3.
                  if (top2 + height2 < top1 + height1 - 20) {
                     setState(index, 2, 0);
                  }
                  else if (top2 + height2 > top1 + height1 + 20) {
                     setState(index, 0, 0);
                  }
                  else {
                     setState(index, 3, 0);
                  }
               }

            }
            else {
               // At or below a third of full health the same count cycle applies, with state 13
               // for moves. Every third decision picks state 14 when this sprite's left edge is
               // within 40 pixels of the target's x, and 15 otherwise.
               if (getCount(index) > 2) {
                  if (((left2 - 40 < left1) && (left2 + 40 > left1))) {
                     setState(index, 14, 0);
                  }
                  else {
                     setState(index, 15, 0);
                  }
                  setCount(index, 0);
               }
               else {
                  // When the target is to the right and the top-left corner is blocked, or to the
                  // left and the top-right corner is blocked, facing is forced toward the target
                  // before state 13. In the other cases facing stays as it was set at the start of
                  // the branch.
                  if (left2 < left1) {
                     if (blockedTopLeft(index)) {
                        setFacingLeft(index, false);
                        setState(index, 13, 0);
                     }
                     else {
                        setState(index, 13, 0);
                     }
                  }
                  else {
                     if (blockedTopRight(index)) {
                        setState(index, 13, 0);
                        setFacingLeft(index, true);
                     }
                     else {
                        setState(index, 13, 0);
                     }
                  }
               }
            }
            // Count is raised after every type 500 decision, including the attack that just zeroed
            // it, so the next decision sees 1.
            setCount(index, getCount(index) + 1);
         }
      }
      else if ((getType(index) == 100)
            || (getType(index) == 112)
            || (getType(index) == 102)
            || (getType(index) == 103)
            || (getType(index) == 104)
            || (getType(index) == 105)
            || (((getType(index) == 420)
            || (getType(index) == 424)
            || (getType(index) == 423)
                  || (getType(index) == 6)
                  || (getType(index) == 11)
                  || (getType(index) == 9)
                  || (getType(index) == 10)
                  || (getType(index) == 55)
                  || (getType(index) == 428)
                  || (getType(index) == 425)
                  || (getType(index) == 22))
                  && getAction(index) == 1)
            || ((getType(index) == 421))
            || (getType(index) == 106)
            || (getType(index) == 426)
            || (getType(index) == 429)) {
         // The types tested above are removed here: 100, 102 to 106, 112, 421, 426 and 429
         // whenever this runs, and the rest only in action 1.
         kill(index, true);
         // Types 6, 9 and 55 then leave a type 50 in effectList just under half the time (a roll
         // of 51 to 99 out of 0 to 99). Its text is a random number from 1 to 10.
         if (((getType(index) == 6) || (getType(index) == 9)) || (getType(index) == 55)) {
            if (getRandomUpTo(100) > 50) {
               GameCanvas.effectList.spawn(getX(index), getY(index),  (short)50, (byte)0, (byte)0, false, String.valueOf(getRandomUpTo(10) + 1), (byte)1, (byte)0, (byte)0);
            }
         }
      }
      else if (getType(index) == 113) {
         // Type 113 is removed once it reaches action 1, which its updateEntity branch enters on
         // contact or on landing.
         if (getAction(index) == 1) {
            kill(index, true);
         }
      }
      else if (getType(index) == 303) {
         if (getAction(index) == 1) {
            // In action 1, type 303 waits until its counter, raised each tick by updateEntity,
            // passes 100. Meanwhile it faces the hero and rests in state 0.
            if (getCounter(index) > 100) {
                if (((getY(index) + getOffsetY(index) + getHeight(index) - 40 < GameCanvas.gameScreen.getY(0))
                       && (getX(index) - 60 < GameCanvas.gameScreen.getX(0))
                       && (getX(index) + 60 > GameCanvas.gameScreen.getX(0)))) {
                    setState(index, 2, 0);
                }
                else {
                    setState(index, 3, 0);
                    setCount(index, 1);
                }
                if (getX(index) < GameCanvas.gameScreen.getX(0)) {
                    setFacingLeft(index, false);
                }
                else {
                    setFacingLeft(index, true);
                }
                setCounter(index, 0);
            }
            else {
                if (getX(index) < GameCanvas.gameScreen.getX(0)) {
                    setFacingLeft(index, false);
                }
                else {
                    setFacingLeft(index, true);
                }
                setState(index, 0, 0);
            }
         }
      }
      else if (getType(index) == 304) {
         // Type 304 alternates on each action-1 decision using count. With count 0 it rests in
         // state 0 and sets count to 1. With count 1 it turns toward the hero and picks state 2
         // when within 60 pixels, otherwise state 4, whose animation spawns a type 429 in
         // updateEntity; then it clears count.
         if (getAction(index) == 1) {
            if (getX(index) < GameCanvas.gameScreen.getX(0)) {
                setFacingLeft(index, false);
            }
            else {
                setFacingLeft(index, true);
            }

            if (getCount(index) == 1) {
                if (((getX(index) - 60 < GameCanvas.gameScreen.getX(0))
                       && (getX(index) + 60 > GameCanvas.gameScreen.getX(0)))) {
                    setState(index, 2, 0);
                }
                else {
                    setState(index, 4, 0);
                }
                setCount(index, 0);
            }
            else {
                setState(index, 0, 0);
                setCount(index, 1);
            }
         }
      }
      else if (getType(index) == 306) {
         // Type 306 decides in actions 0 and 1, first turning toward the hero. heroY is the hero's
         // own y, never the carried sprite's.
         if ((getAction(index) == 1)
               || (getAction(index) == 0)) {
            if (getX(index) < GameCanvas.gameScreen.getX(0)) {
                setFacingLeft(index, false);
            }
            else {
                setFacingLeft(index, true);
            }

            int heroY = GameCanvas.gameScreen.getY(0);
            int spriteY = getY(index);


            // Count runs 0, 1, 2 and the third decision attacks. Within 30 pixels of the hero's y
            // it picks state 5. When it is 30 or more above the hero it sets state 3 and then
            // action 6, and 30 or more below gives state 6. With heroY 100, spriteY 60 takes the
            // second case and spriteY 140 the third.
            if (getCount(index) == 2) {
               if ((spriteY + 30 > heroY) && (spriteY - 30 < heroY)) {
                  setState(index, 5, 0);
               }
               else if (spriteY - 20 < heroY) {
                  setState(index, 3, 4);
                  setAction(index, (byte)6);
               }
               else {
                  setState(index, 6, 0);
               }
               setCount(index, 0);
            }
            else {
               // A move depends on height. More than 50 above the hero gives state 4, 21 to 50
               // above picks 4 or 2 at random, more than 20 below gives state 3, and within 20
               // picks 2 or 3 at random.
               if (spriteY < heroY - 50) {
                  setState(index, 4, 0);
               }
               else if (spriteY < heroY - 20) {
                  if ((Math.abs(random.nextInt()) % 2) == 0) {
                     setState(index, 4, 0);
                  }
                  else {
                     setState(index, 2, 0);
                  }
               }
               else if (spriteY > heroY + 20) {
                  setState(index, 3, 0);
               }
               else {
                  if ((Math.abs(random.nextInt()) % 2) == 0) {
                     setState(index, 2, 0);
                  }
                  else {
                     setState(index, 3, 0);
                  }
               }
               setCount(index, getCount(index) + 1);
            }
         }
      }
      else if (((getType(index) == 401)
            || (getType(index) == 402)
            || (getType(index) == 403)
            || (getType(index) == 404)
            || (getType(index) == 405)
            || (getType(index) == 411)
            || (getType(index) == 406)
            || (getType(index) == 301)
            || (getType(index) == 305))
            && (getAction(index) == 1))  {

            // For the listed types in action 1, a zero slot 11 together with a zero fade timer
            // sends the sprite back to state 0. Frame is set to 0, which clears any cooldown it
            // holds, and facing is chosen at random.
            if ((getAltCounter(index) == 0) && (getFadeTimer(index) == 0)) {
                setState(index, 0, 0);
                setFrame(index, 0);
                if ((Math.abs(random.nextInt()) % 2) == 0) {
                    setFacingLeft(index, true);
                }
                else {
                    setFacingLeft(index, false);
                }
            }
            else {
               if ((getType(index) == 303)
                      || (getType(index) == 302)
                        || (getType(index) == 304)) {
                    if (getAction(index) != 1) {
                        setState(index, 1, 0);
                    }
                    else {
                        setAction(index, (byte)1);
                    }
               }
            }
      }
      else if (getType(index) == 406) {
         // Type 406 in action 2 turns back: state 3 with its facing reversed.
         if (getAction(index) == 2) {
            setState(index, 3, 0);
            setFacingLeft(index, !isFacingLeft(index));
         }
      }
      else if (getType(index) == 403) {
         // Type 403 in action 3, the state updateEntity holds it in at low health, is removed
         // here. It leaves a type 106 effect whose text is column 3 of its level row; the type 106
         // branch of updateEntity parses that text as damage to the hero on contact.
         if (getAction(index) == 3) {
            kill(index, true);
            GameCanvas.effectList.spawn(getX(index), getY(index),  (short)106, (byte)0, (byte)0, false,
                  String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
         }
      }
      else if (getType(index) == 407) {
         // Type 407 in action 3 picks state 0, 1 or 2 evenly at random; state 2 also gets a random
         // facing.
         if (getAction(index) == 3) {
            switch (Math.abs(random.nextInt()) % 3) {
            case 0:
               setState(index, 0, 0);
               break;
            case 1:
               setState(index, 1, 0);
               break;
            case 2:
               setState(index, 2, 0);
               if ((Math.abs(random.nextInt()) % 2) == 0) {
                  setFacingLeft(index, true);
               }
               else {
                  setFacingLeft(index, false);
               }
               break;
            }
         }
         else if (getAction(index) == 5) {
            // Action 5 is where type 407 goes at zero health. Its respawn record goes into the
            // first slotTable row whose column 0 is -1: type, index, home x, home y, 0, and 1 when
            // getLayer() is non-zero. If no row is free nothing is stored, but the sprite is still
            // removed.
            for (int i = 0; i < GameCanvas.gameScreen.slotTable.length; i++) {
               if (GameCanvas.gameScreen.slotTable[i][0] == -1) {
                  GameCanvas.gameScreen.slotTable[i][0] = getType(index);
                  GameCanvas.gameScreen.slotTable[i][1] = (short)getIndex(index);
                  GameCanvas.gameScreen.slotTable[i][2] = getHomeX(index);
                  GameCanvas.gameScreen.slotTable[i][3] = getHomeY(index);
                  GameCanvas.gameScreen.slotTable[i][4] = 0;
                  if (getLayer() == 0) {
                     GameCanvas.gameScreen.slotTable[i][5] = 0;
                  }
                  else {
                     GameCanvas.gameScreen.slotTable[i][5] = 1;
                  }
                  break;
               }
            }
            kill(index, true);
            return;
         }
      }
      else if (getType(index) == 307) {
         // Type 307 decides in actions 1 and 21. Count, which updateEntity cycles from 0 to 500
         // while the sprite is free, limits the random choice to the first 200 ticks of each
         // cycle. In that window action 1 picks 2 or 17 and action 21 picks 17 or 18; outside it
         // they take 2 and 18. Every choice also gets a random facing.
         boolean stateChosen = false;
         if (getAction(index) == 1) {
            if (getCount(index) < 200) {
               if (getRandomUpTo(2) == 0) {
                  setState(index, 2, 0);
               }
               else {
                  setState(index, 17, 0);
               }
            }
            else {
               setState(index, 2, 0);
            }
            stateChosen = true;
         }
         else if (getAction(index) == 21) {
            if (getCount(index) < 200) {
               switch (getRandomUpTo(2)) {
               case 0:
                  setState(index, 17, 0);
                  break;
               case 1:
                  setState(index, 18, 0);
                  break;
               }
            }
            else {
               setState(index, 18, 0);
            }
            stateChosen = true;
         }
         if (stateChosen) {
            if ((Math.abs(random.nextInt()) % 2) == 0) {
               setFacingLeft(index, true);
            }
            else {
               setFacingLeft(index, false);
            }
         }
      }
      else if (getType(index) == 306) {
         boolean stateChosen = false;
         if ((getAltCounter(index) == 0)) {
            if (getAction(index) == 0) {
               if (getRandomUpTo(2) == 0) {
                  if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
                     setState(index, 2, 0);
                  }
                  else {
                     setState(index, 3, 0);
                  }
               }
               else {
                  setState(index, 3, 0);
               }
               stateChosen = true;
            }
            else if (getAction(index) == 1) {
               if (getCount(index) < 200) {
                  switch (getRandomUpTo(2)) {
                   case 0:
                      if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
                         setState(index, 2, 0);
                      }
                      else {
                         setState(index, 3, 0);
                      }
                      break;
                   case 1:
                      setState(index, 3, 0);
                      break;
                   }
               }
               else {
                  setState(index, 4, 0);
               }
               stateChosen = true;
            }
            if (stateChosen) {
               if ((Math.abs(random.nextInt()) % 2) == 0) {
                  setFacingLeft(index, true);
               }
               else {
                  setFacingLeft(index, false);
               }
            }
         }
      }
   }



   /**
    * Runs one tick of behaviour for one sprite, chosen by its type. State 0 takes a short separate
    * path. Otherwise removed sprites are skipped, a first-update setup runs while home is unset,
    * one type branch runs, and types 301 to 419 then go through shared hit, contact-damage and
    * wall code before commitFrame. Several type branches call commitFrame themselves and return
    * early.
    */
   public void updateEntity(int index) {
      if (GameCanvas.state == 0) {
         // State 0 path. Type 501 does nothing here, so in this state only paintEffects advances
         // its frame.
         if (getType(index) == 501) {

         }
         else if (getType(index) == 500) {
            // Type 500 slides 3 pixels left per tick in action 3 and is put into state 1 from any
            // action other than 1 and 3.
            if (getAction(index) == 3) {
               this.moveTo(index, getX(index) - 3, getY(index));
            }
            else if (getAction(index) != 1) {
               setState(index, 1, 0);
            }
         }
         else if (getType(index) > 300) {
            // First tick of a type above 300 in this state: 307 starts in state 21 and the others
            // in state 1. The current position becomes home, so the block does not run again
            // unless that position is (0, 0).
            if ((getHomeX(index) == 0) && (getHomeY(index) == 0)) {
                if (getType(index) == 307) {
                     setState(index, 21, 0);
                }
                else if (getType(index) == 500) {
                   setState(index, 0, 0);
                }
                else {
                     setState(index, 1, 0);
                }
               setHomeX(index, getX(index));
               setHomeY(index, getY(index));
            }
            else {
                if ((getAction(index) == 21)
                   || (getAction(index) == 1)
                   || (getAction(index) == 0)
                   || (((getType(index) == 307)
                   || (getType(index) == 500))
                       && (getAction(index) == 3))) {
                    setAction(index, (byte)getAction(index));
                }
                // For types other than 500 and 401 that face left in action 0 or 3, x changes by
                // -6 - speedX whenever speedX is above -6. With speedX -2 that adds 4 pixels of
                // leftward motion, and with speedX 3 it adds 9.
                if ((getType(index) != 500)
                      && (getType(index) != 401)
                      && (isFacingLeft(index))
                      && ((getAction(index) == 0)
                      || (getAction(index) == 3))) {
                   if (getSpeedX(index) > -6) {
                       this.moveTo(index, getX(index) + (-6 - getSpeedX(index)), getY(index));
                   }
                }
            }
         }
         else if (getType(index) == 114) {
            // Type 114 counts frames. It is removed at frame 5 in actions 0 and 1 and at frame 10
            // in action 2; in action 3 it drifts 6 pixels left per tick with no removal test here.
            setFrame(index, getFrame(index) + 1);
            if ((getAction(index) < 2) && (getFrame(index) == 5)) {
               kill(index, true);
            }
            else if ((getAction(index) == 2) && (getFrame(index) == 10)) {
               kill(index, true);
            }
            else if (getAction(index) == 3) {
               this.moveTo(index, getX(index) - 6, getY(index));
            }
         }
         // Every state-0 path ends here, so no hit, contact or wall logic runs in that state.
         commitFrame(index);
         return;
      }
      // Removed sprites get no further update, so the setup below cannot restart a sprite that is
      // gone.
      if (this.isRemoved(index) == true) {
         return;
      }
      // First-update setup, run while home is still (0, 0).
      if ((getHomeX(index) == 0) && (getHomeY(index) == 0)) {
         // Types 301 to 419 and 500 load their stats and settle onto the ground before their home
         // is fixed.
         if (((getType(index) > 300) && (getType(index) < 420))
                 || (getType(index) == 500)
                 ) {
            // A 301 in action 9, a 305 in action 5 or a 307 in action 8 at its first update
            // becomes the carried sprite at once and loads its stats. The 305 and 307 also take
            // their current position as home.
            if (((getType(index) > 300)
                  && (getType(index) < 400))
            && (((getType(index) == 301) && (getAction(index) == 9))
            || ((getType(index) == 305) && (getAction(index) == 5))
            || ((getType(index) == 307) && (getAction(index) == 8)))) {
               GameCanvas.gameScreen.carriedSprite = (short)index;
               if ((getType(index) == 305)
                     || (getType(index) == 307)){
                  setHomeX(index, getX(index));
                  setHomeY(index, getY(index));
               }
               // The level row is findRowByShort(0, type, 0) plus the sprite's index. Column 2 of
               // that row is used as full health and column 3 as the step value.
               setLevel(index, GameUtil.findRowByShort(0, getType(index), 0) + getIndex(index));
               setStep(index, GameUtil.getShortCell(getLevel(index), 3));
               setHealth(index, GameUtil.getShortCell(getLevel(index), 2));
            }
            // These types keep their spawn point as home. Because home is then non-zero, the setup
            // does not run on the next tick, so they take at most one 2-pixel fall step here.
            if (((getType(index) == 402)
                  && (getParam(index) > 0))
                    || (getType(index) == 409)
                    || (getType(index) == 405)
                    || (getType(index) == 408)
                    || (getType(index) == 407)
                    || (getType(index) == 406)
                    || (getType(index) == 411)
                    || ((getType(index) >= 420)
                        && (getType(index) < 500))) {
               setHomeX(index, getX(index));
               setHomeY(index, getY(index));
            }
            // Health 0 means the stats are not loaded yet. If findRowByShort returns 40 for the
            // type and the sprite's index is 2, the level row is 42: its column 3 becomes the
            // contact damage and its column 2 the starting health.
            if (getHealth(index) == 0) {
               setLevel(index, GameUtil.findRowByShort(0, getType(index), 0) + getIndex(index));
               setStep(index, GameUtil.getShortCell(getLevel(index), 3));
               setHealth(index, GameUtil.getShortCell(getLevel(index), 2));
            }
            // While both bottom corners are clear the sprite falls 2 pixels and the tick ends. For
            // types without a home yet, home stays (0, 0), so this repeats every tick until
            // landing; landing fixes home at the landing spot and picks a random facing.
            if (!blockedBottomLeft(index)
            &&  !blockedBottomRight(index)) {
                this.moveTo(index, getX(index), getY(index) + 2);
                return;
            }
            else {
                setHomeX(index, getX(index));
                setHomeY(index, getY(index));
                if ((Math.abs(random.nextInt()) % 2) == 0) {
                    setFacingLeft(index, true);
                }
                else {
                    setFacingLeft(index, false);
                }
            }
         }
         else {
            // All other types fix their home at once. A type 12 with param 0 also gets a random
            // count of 0 or 1, and a random level of 0 to 19 for count 0 or 0 to 59 for count 1.
            setHomeX(index, getX(index));
            setHomeY(index, getY(index));
            if (getType(index) == 12) {
               if (getParam(index) == 0) {
                  if ((Math.abs(random.nextInt()) % 2) == 0) {
                     setCount(index, 0);
                     setLevel(index, Math.abs(random.nextInt()) % 20);
                  }
                  else {
                     setCount(index, 1);
                     setLevel(index, Math.abs(random.nextInt()) % 60);
                  }
               }
            }
         }
      }
      // Shared geometry for the branches below. left2, top2, width2 and height2 describe this
      // sprite's box. left1 is the target's x and targetBottom is the target's bottom edge.
      int left2 = getX(index) + getOffsetX(index);
      int top2  = getY(index) + getOffsetY(index);
      int left1 = GameCanvas.gameScreen.getX(0);
      int targetBottom  = GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0) + GameCanvas.gameScreen.getHeight(0);
      int width2 = getWidth(index);
      int height2 = getHeight(index);
      if (GameCanvas.gameScreen.carriedSprite != -1) {
         left1 = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite);
         targetBottom  = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
               + GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite)
               + GameCanvas.spriteList.getHeight(GameCanvas.gameScreen.carriedSprite);
      }
      // Type 118 waits until the hero's x passes its own. It then queues the script named
      // "teacher" plus teacherStep, such as "teacher3" for step 3, and removes itself.
      if (getType(index) == 118) {
         if (getX(index)  < GameCanvas.gameScreen.getX(0)) {
            GameCanvas.stageScreen.script.addScriptByName("teacher" + GameCanvas.gameScreen.teacherStep);
            kill(index, true);
         }
      }
      else if ((getType(index) == 110) || (getType(index) == 111)) {
         // Types 110 and 111, the damage digits spawned by the hit code below, rise 1 pixel per
         // tick. They are removed at frame 10, and the move still runs on that tick.
         setFrame(index, getFrame(index) + 1);
         if (getFrame(index) == 10) {
            kill(index, true);
         }
         this.moveTo(index, getX(index), getY(index) - 1);
      }
      else if (getType(index) == 51) {
         // Type 51 always faces right and acts once per contact: timer latches at 1 on the first
         // in-range tick and returns to 0 only when the target leaves range. Index 0 triggers when
         // the target faces left and index 1 when it faces right. Nothing happens while
         // GameCanvas.loading is set.
         this.setFacingLeft(index, false);
         if (GameUtil.isInAttackRange(this, index) && getTimer(index) == 0 && !GameCanvas.loading) {
            boolean targetFacingLeft = true;
            if (GameCanvas.gameScreen.carriedSprite == -1) {
               targetFacingLeft = GameCanvas.gameScreen.isFacingLeft(0);
            }
            else {
               targetFacingLeft = GameCanvas.spriteList.isFacingLeft(GameCanvas.gameScreen.carriedSprite);
            }
            if (((getIndex(index) == 0) && (targetFacingLeft))
               || ((getIndex(index) == 1) && (!targetFacingLeft))) {
               // With a prefix other than "jx", mode 1 with shieldFlag 0 on prefix "lv1" opens
               // shop 6; any other case sets the prefix to "gmenu" and starts loading. Under "jx"
               // the teacher10 script is queued instead.
               if (!GameUtil.midiPrefix.equals("jx")) {
                  if (((GameUtil.mode == 1) && (GameCanvas.gameScreen.shieldFlag == 0)) && GameUtil.midiPrefix.equals("lv1")) {
                     GameCanvas.gameScreen.openShop(6);
                  }
                  else {
                     GameUtil.midiPrefix = "gmenu";
                     GameCanvas.loading = true;
                  }
               }
               else {
                  GameCanvas.stageScreen.script.addScriptByName("teacher10");
               }
            }
            // The latch is set whether or not the facing test passed, so a contact from the wrong
            // side also uses up the trigger until the target leaves range.
            setTimer(index, 1);
         }
         else if (!GameUtil.isInAttackRange(this, index)) {
            setTimer(index, 0);
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 6) {
         // Type 6 enters state 1 when hit in action 0; updateMonster then removes it in action 1
         // and may leave a type 50.
         if ((getAction(index) == 0) && (GameUtil.getHitDamage(this, index) > 0)) {
            setState(index, 1, 0);
         }
      }
      else if (getType(index) == 5) {
         if (GameUtil.isInAttackRange(this, index) &&
             (GameCanvas.gameScreen.getSpeedY(0) >= 0)) {
            // Only the first platform to claim supportSprite resets its own state. A hero still
            // falling is switched to stateIdleAlt.
            if (GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0) + GameCanvas.gameScreen.getHeight(0) < top2 + 10) {
               if (GameCanvas.gameScreen.supportSprite == -1) {
                  setState(index, 0, 0);
               }
               if (GameCanvas.gameScreen.getSpeedY(0) > 0) {
                  GameCanvas.gameScreen.setState(0, GameCanvas.gameScreen.stateIdleAlt, 0);
               }
               if (GameCanvas.gameScreen.getSpeedY(0) >= 0) {
                  // The hero is snapped so its bottom sits one pixel inside the platform's top: y
                  // = top2 + 1 - height - offsetY makes the bottom top2 + 1. With top2 100, height
                  // 30 and offsetY -30, the hero's y becomes 101.
                  GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0),
                        top2 + 1 - GameCanvas.gameScreen.getHeight(0)
                        - GameCanvas.gameScreen.getOffsetY(0));
               }
               GameCanvas.gameScreen.supportSprite = (short)index;
               // The platform's own speed is then added to the hero, so the hero rides along.
               // supportSprite records which platform it stands on.
               GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0) + getSpeedX(index),
                                                  GameCanvas.gameScreen.getY(0) + getSpeedY(index));
            }
         }
         else {
            // Leaving the platform releases supportSprite only if this platform holds it, so two
            // platforms never clear each other's claim.
            if (GameCanvas.gameScreen.supportSprite == index) {
               GameCanvas.gameScreen.supportSprite = -1;
               // A platform still in action 0 when its rider leaves switches to state 2.
               if (getAction(index) == 0) {
                  setState(index, 2, 0);
               }
            }
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 7) {
         if (GameUtil.canAttack(this, index)) {
            GameCanvas.gameScreen.damageHero(20);
         }
      }
      else if (getType(index) == 8) {
         // Type 8 moves back and forth from home. On its first tick variant * 16 goes into frame
         // as the travel distance (variant 3 gives 48 pixels) and param becomes the first state.
         // This runs only while frame is 0.
         if (getFrame(index) == 0) {
            setFrame(index, getVariant(index) * 16);
            setState(index, getParam(index), 0);
         }
         // Param picks the axis and direction. Param 1 travels between homeY - distance and homeY,
         // param 2 between homeY and homeY + distance, and 3 and 4 do the same on x. Passing
         // either end switches to the state for the other direction: with home y 200 and distance
         // 48, param 1 switches to state 2 once y is below 152 and to state 1 once y is above 200.
         if (getParam(index) == 1) {
            if (getY(index) < getHomeY(index) - getFrame(index)) {
               setState(index, 2, 0);
            }
            else if (getY(index) > getHomeY(index)) {
               setState(index, 1, 0);
            }
         }
         else if (getParam(index) == 2) {
            if (getY(index) > getHomeY(index) + getFrame(index)) {
               setState(index, 1, 0);
            }
            else if (getY(index) < getHomeY(index)) {
               setState(index, 2, 0);
            }
         }
         else if (getParam(index) == 3) {
            if (getX(index) < getHomeX(index) - getFrame(index)) {
               setState(index, 4, 0);
            }
            else if (getX(index) > getHomeX(index)) {
               setState(index, 3, 0);
            }
         }
         else if (getParam(index) == 4) {
            if (getX(index) > getHomeX(index) + getFrame(index)) {
               setState(index, 3, 0);
            }
            else if (getX(index) < getHomeX(index)) {
               setState(index, 4, 0);
            }
         }
         // Riding works as for type 5, but this platform's state never changes and it claims
         // supportSprite even when another platform holds it.
         if (GameUtil.isInAttackRange(this, index) &&
                 (GameCanvas.gameScreen.getSpeedY(0) >= 0)) {
               if (GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0) + GameCanvas.gameScreen.getHeight(0) < top2 + 10) {
                  if (GameCanvas.gameScreen.getSpeedY(0) > 0) {
                     GameCanvas.gameScreen.setState(0, GameCanvas.gameScreen.stateIdleAlt, 0);
                  }
                  if (GameCanvas.gameScreen.getSpeedY(0) >= 0) {
                     GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0),
                           top2 + 1 - GameCanvas.gameScreen.getHeight(0)
                           - GameCanvas.gameScreen.getOffsetY(0));
                  }
                  GameCanvas.gameScreen.supportSprite = (short)index;

                  GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0) + getSpeedX(index),
                                               GameCanvas.gameScreen.getY(0) + getSpeedY(index));
               }
            }
            else {
               if (GameCanvas.gameScreen.supportSprite == index) {
                  GameCanvas.gameScreen.supportSprite = -1;
               }
            }
         commitFrame(index);
         return;
      }
      else if ((getType(index) == 9) || (getType(index) == 11)) {
         // Types 9 and 11 in action 0 are solid from the side. An overlapping hero, or the carried
         // sprite, is moved out to the side of the box where its x lies, flush with that edge.
         // With a box spanning 100 to 132 and a hero to the right, the hero's box left lands at
         // 132.
         if (getAction(index) == 0) {
            if (GameUtil.isInAttackRange(this, index)) {
               int left = getX(index) + getOffsetX(index);
               int width = getWidth(index);
               if (GameCanvas.gameScreen.getX(0) > this.getX(index)) {
                  if (GameCanvas.gameScreen.carriedSprite == -1) {
                      GameCanvas.gameScreen.moveTo(0, left + width - GameCanvas.gameScreen.getOffsetX(0), GameCanvas.gameScreen.getY(0));
                  }
                  else {
                      GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, left + width - GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite), GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                  }
               }
               else {
                  if (GameCanvas.gameScreen.carriedSprite == -1) {
                      GameCanvas.gameScreen.moveTo(0, left - GameCanvas.gameScreen.getOffsetX(0) - GameCanvas.gameScreen.getWidth(0), GameCanvas.gameScreen.getY(0));
                  }
                  else {
                      GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, left - GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite) - GameCanvas.spriteList.getWidth(GameCanvas.gameScreen.carriedSprite), GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                  }
               }
            }
            // A hit while the carried sprite is a 301 puts the sprite in state 1, after which
            // updateMonster removes it. For type 9 under "jx" the teacher9 script is also queued
            // and a type 50 is spawned into spriteList.
            if ((GameUtil.getHitDamage(this, index) > 0)
                  && (GameCanvas.gameScreen.carriedSprite != -1)
                  && (GameCanvas.spriteList.getType(GameCanvas.gameScreen.carriedSprite) == 301)) {
                  if (getType(index) == 9 && GameUtil.midiPrefix.equals("jx")) {
                     GameCanvas.stageScreen.script.addScriptByName("teacher9");
                     GameCanvas.spriteList.spawn(getX(index),  getY(index), (short)50, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                  }
                  setState(index, 1, 0);
            }
            // A hit with nothing carried only queues teacher22 under "jx", and the sprite stays in
            // action 0.
            if ((GameUtil.getHitDamage(this, index) > 0)
                  && (GameCanvas.gameScreen.carriedSprite == -1)
                  && (GameUtil.midiPrefix.equals("jx"))) {
                  GameCanvas.stageScreen.script.addScriptByName("teacher22");
                  return;
            }
         }
         return;
      }
      else if (getType(index) == 12) {
         // The stage record row is menuIndex * 4 + subIndex. Column 1 + param * 2 holds the value and
         // the next column the taken flag, so param 1 uses columns 3 and 4. An item already taken
         // goes straight to state 1.
         if ((getPhase(index) == 0) && (getAction(index) == 0)) {
            // With menuIndex 2 and subIndex 1 the row is 9; param 0 reads its value from column 1
            // and its taken flag from column 2.
            int gridRow = (GameCanvas.gameScreen.menuIndex * 4) + (GameCanvas.gameScreen.subIndex);
            if (GameCanvas.gameScreen.stageRecords[gridRow][1 + getParam(index) * 2 + 1] == 1) {
               setState(index, 1, 0);
            }
            // Phase 1 makes this taken check run only once for each sprite.
            setPhase(index, 1);
         }
         // Collecting spawns a rising type 116 with the value, sets the taken flag and adds to
         // collectedCount. When the total reaches 30, unlockFadeActive is set.
         if (GameUtil.isInAttackRange(this, index) && (getAction(index) == 0)) {
            int gridRow = (GameCanvas.gameScreen.menuIndex * 4) + (GameCanvas.gameScreen.subIndex);
            GameCanvas.spriteList.spawn(getX(index), getY(index) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0,
                    GameCanvas.gameScreen.stageRecords[gridRow][(1 + getParam(index) * 2)]);

            GameCanvas.gameScreen.stageRecords[gridRow][1 + getParam(index) * 2 + 1] = 1;
            setState(index, 1, 0);
            GameCanvas.gameScreen.collectedCount++;
            if (GameCanvas.gameScreen.collectedCount == 30) {
                GameCanvas.gameScreen.unlockFadeActive = true;
            }
         }
      }
      else if (getType(index) == 116) {
         // Type 116 rises by frame pixels for its first seven ticks, 1 + 2 + ... + 7 = 28 pixels
         // in all. It then holds until frame 16, when it spawns a type 103 and is removed.
         setFrame(index, getFrame(index) + 1);
         if (getFrame(index) < 8) {
            moveTo(index, getX(index), getY(index) - getFrame(index));
         }
         else {
            if (getFrame(index) > 15) {
               GameCanvas.spriteList.spawn(getX(index), getY(index), (short)103, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
               kill(index, true);
            }
         }
      }
      else if (getType(index) == 13) {
         // Type 13 carries a rider only while frame is below 20. A first claim on supportSprite
         // sets frame to 1, and from then on frame rises every tick.
         if (getFrame(index) > 0) {
            setFrame(index, getFrame(index) + 1);
         }
         if (GameUtil.isInAttackRange(this, index) &&
                 (GameCanvas.gameScreen.getSpeedY(0) >= 0) && (getFrame(index) < 20)) {
               if (GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0) + GameCanvas.gameScreen.getHeight(0) < top2 + 10) {
                  if (GameCanvas.gameScreen.supportSprite == -1) {
                     setState(index, 0, 0);
                     setFrame(index, 1);
                  }
                  if (GameCanvas.gameScreen.getSpeedY(0) > 0) {
                     GameCanvas.gameScreen.setState(0, GameCanvas.gameScreen.stateIdleAlt, 0);
                  }
                  if (GameCanvas.gameScreen.getSpeedY(0) >= 0) {
                     GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0),
                           top2 + 1 - GameCanvas.gameScreen.getHeight(0)
                           - GameCanvas.gameScreen.getOffsetY(0));
                  }
                  GameCanvas.gameScreen.supportSprite = (short)index;
                  GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0) + getSpeedX(index),
                                               GameCanvas.gameScreen.getY(0) + getSpeedY(index));
               }
            }
            else {
               if (GameCanvas.gameScreen.supportSprite == index) {
                  GameCanvas.gameScreen.supportSprite = -1;
               }
               // From frame 20 it drops (frame - 20) / 2 pixels per tick, so frame 30 moves 5
               // pixels. It is removed once its top passes the bottom of the screen or frame
               // exceeds 100.
               if (getFrame(index) >= 20) {
                  moveTo(index, getX(index), getY(index) + ((getFrame(index) - 20)/2));
                  if (((getY(index) + getOffsetY(index)) - Arena.getCameraY() > GameUtil.canvasHeight) || (getFrame(index) > 100)) {
                     kill(index, true);
                  }
               }
            }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 117) {
         // Type 117 gets a lifetime of 15 to 24 ticks in timer and a starting rise of 1 to 5 in
         // phase. On its first tick it also gets a sideways drift in count, +1 when the signed
         // remainder is 0 and -1 otherwise; the non-zero homeX then marks the drift as chosen.
         if (getTimer(index) == 0) {
            setTimer(index, 15 + Math.abs(random.nextInt() % 10));
         }
         if (getPhase(index) == 0) {
            setPhase(index, Math.abs(random.nextInt() % 5) + 1);
         }
         if (getHomeX(index) == 0) {
            if ((random.nextInt() % 2) == 0) {
               setCount(index, 1);
            }
            else {
               setCount(index, -1);
            }
            setHomeX(index, getX(index));
         }
         // Each tick it moves count pixels sideways and phase / 3 pixels up, and phase grows by
         // one, so the rise speeds up: phase 4 moves 1 pixel and phase 9 moves 3.
         moveTo(index, getX(index) + getCount(index), getY(index) - (getPhase(index) / 3));
         setTimer(index, getTimer(index) - 1);
         if (getTimer(index) <= 0) {
            kill(index, true);
         }
         setPhase(index, getPhase(index) + 1);
         // It is also removed when the tile at its position is not tile value 2, or when either
         // coordinate is negative.
         if ((getX(index) >= 0) && (getY(index) >= 0)) {
            if (Arena.getTile(getX(index), getY(index)) != 2) {
               kill(index, true);
            }
         }
         else {
            kill(index, true);
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 18) {
         // Type 18 deals 10 damage on every tick the target is in range.
         if (GameUtil.isInAttackRange(this, index)) {
            GameCanvas.gameScreen.damageHero(10);
         }
      }
      else if ((getType(index) == 21) || (getType(index) == 23)) {
         // Types 21 and 23 deal 20 damage on every tick the target is in range.
         if (GameUtil.isInAttackRange(this, index)) {
            GameCanvas.gameScreen.damageHero(20);
         }
      }
      else if (getType(index) == 22) {
          // Type 22 in action 0 breaks when hit while a 305 is carried. It enters state 1, leaves
          // a type 50 with text 1 to 5, and the tick ends; updateMonster removes it in action 1.
          if ((getAction(index) == 0) && (GameUtil.getHitDamage(this, index) > 0)
                && (GameCanvas.gameScreen.carriedSprite != -1)
                && (GameCanvas.spriteList.getType(GameCanvas.gameScreen.carriedSprite) == 305)) {
             setState(index, 1, 0);
             GameCanvas.effectList.spawn(getX(index), getY(index),  (short)50, (byte)0, (byte)0, false, String.valueOf(getRandomUpTo(5) + 1), (byte)1, (byte)0, (byte)0);
             return;
          }
          // In any other case a type 22 in action 0 acts as a solid block that pushes the hero, or
          // the carried sprite, out of its box.
          if (getAction(index) == 0) {
              if (GameCanvas.gameScreen.carriedSprite == -1) {
                 if (GameUtil.isInAttackRange(this, index)) {
                    int heroLeft = GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getOffsetX(0);
                    int heroTop  = GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0);
                    int heroWidth = GameCanvas.gameScreen.getWidth(0);
                    int heroHeight = GameCanvas.gameScreen.getHeight(0);
                    int selfLeft = getX(index) + getOffsetX(index);
                    int selfTop  = getY(index) + getOffsetY(index);
                    int selfWidth = getWidth(index);
                    int selfHeight = getHeight(index);
                    int heroAction = GameCanvas.gameScreen.getAction(0);
                    // During stateSwimForward the hero is moved vertically first, then sideways only if
                    // still facing into the block. During stateSwimDown and stateSwimUp the order is
                    // reversed. In all other hero states it does not push. Every vertical move
                    // first checks for 10 px of clear space at both hero corners.
                    if ((heroAction != GameCanvas.gameScreen.stateSwimDown)
                          && (heroAction != GameCanvas.gameScreen.stateSwimUp)) {
                        if (heroAction == GameCanvas.gameScreen.stateSwimForward) {
                            if ((heroTop < selfTop) && (heroTop + heroHeight - 5 < selfTop)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft, heroTop - 10, (byte)0)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft + heroWidth, heroTop - 10, (byte)0)) {
                                // Pushed above the block with a 2-pixel gap: y = selfTop -
                                // heroHeight - offsetY - 2 puts the hero's bottom at selfTop - 2.
                                GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0), selfTop - heroHeight - GameCanvas.gameScreen.getOffsetY(0) - 2);
                            }
                            else if ((heroTop > selfTop) && (selfTop + selfHeight - 5 < heroTop)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft, heroTop + heroHeight + 10, (byte)0)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft + heroWidth, heroTop + heroHeight + 10, (byte)0)) {
                                // Pushed below the block, so the hero's top is 2 pixels under the
                                // block's bottom.
                                GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0), selfTop + selfHeight - GameCanvas.gameScreen.getOffsetY(0) + 2);
                            }
                            if (GameUtil.isInAttackRange(this, index)) {
                                if ((heroLeft < selfLeft) && !GameCanvas.gameScreen.isFacingLeft(0)) {
                                    GameCanvas.gameScreen.moveTo(0, selfLeft - heroWidth - GameCanvas.gameScreen.getOffsetX(0), GameCanvas.gameScreen.getY(0));
                                }
                                else if ((heroLeft > selfLeft) && GameCanvas.gameScreen.isFacingLeft(0)) {
                                    GameCanvas.gameScreen.moveTo(0, selfLeft + selfWidth - GameCanvas.gameScreen.getOffsetX(0), GameCanvas.gameScreen.getY(0));
                                }
                            }
                        }
                    }
                    else {
                        if ((heroLeft < selfLeft) && (heroLeft + heroWidth - 5 < selfLeft)) {
                            GameCanvas.gameScreen.moveTo(0, selfLeft - heroWidth - GameCanvas.gameScreen.getOffsetX(0) - 2, GameCanvas.gameScreen.getY(0));
                        }
                        else if ((heroLeft > selfLeft) && (selfLeft + selfWidth - 5 < heroLeft)) {
                            GameCanvas.gameScreen.moveTo(0, selfLeft + selfWidth - GameCanvas.gameScreen.getOffsetX(0) + 2, GameCanvas.gameScreen.getY(0));
                        }
                        if (GameUtil.isInAttackRange(this, index)) {
                            if ((heroTop < selfTop)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft, heroTop - 10, (byte)0)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft + heroWidth, heroTop - 10, (byte)0)) {
                                // The same vertical push without the 2-pixel gap, so the hero's
                                // bottom meets the block's top exactly.
                                GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0), selfTop - heroHeight - GameCanvas.gameScreen.getOffsetY(0));
                            }
                            else if ((heroTop > selfTop) && (selfTop + selfHeight - 5 < heroTop)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft, heroTop + heroHeight + 10, (byte)0)
                                  && !GameCanvas.gameScreen.isBlocked(heroLeft + heroWidth, heroTop + heroHeight + 10, (byte)0)) {
                                GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0), selfTop + selfHeight - GameCanvas.gameScreen.getOffsetY(0));
                            }
                        }
                    }
                 }
              }
              else if (GameUtil.isOverlappingItem(GameCanvas.spriteList, GameCanvas.gameScreen.carriedSprite, this, index)) {
                 // A carried sprite is pushed only while it overlaps this block. In actions 4 to 6
                 // it is pushed vertically first, needing clear space 16 pixels past its edge,
                 // then sideways if it faces the block. Above action 8 it is pushed sideways first
                 // with 10 pixels of tolerance, then vertically with 10 pixels of clearance.
                 // Actions 0 to 3, 7 and 8 are not pushed.
                 int carriedLeft = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite);
                 int carriedTop  = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite);
                 int carriedWidth = GameCanvas.spriteList.getWidth(GameCanvas.gameScreen.carriedSprite);
                 int carriedHeight = GameCanvas.spriteList.getHeight(GameCanvas.gameScreen.carriedSprite);
                 int selfLeft = getX(index) + getOffsetX(index);
                 int selfTop  = getY(index) + getOffsetY(index);
                 int selfWidth = getWidth(index);
                 int selfHeight = getHeight(index);
                 int carriedAction = GameCanvas.spriteList.getAction(GameCanvas.gameScreen.carriedSprite);

                 if ((carriedAction != 4)
                       && (carriedAction != 5)
                       && (carriedAction != 6)) {
                     if ((carriedAction > 8) || (carriedAction == 5)) {
                         if ((carriedLeft < selfLeft) && (carriedLeft + carriedWidth - 10 < selfLeft)) {
                             // The sideways push leaves a one-pixel gap between the carried sprite
                             // and the block.
                             GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, selfLeft - carriedWidth - GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite) - 1, GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                         }
                         else if ((carriedLeft > selfLeft) && (selfLeft + selfWidth - 10 < carriedLeft)) {
                             GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, selfLeft + selfWidth - GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite) + 1, GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                         }
                         if (GameUtil.isOverlappingItem(GameCanvas.spriteList, GameCanvas.gameScreen.carriedSprite, this, index)) {
                             if ((carriedTop < selfTop)
                                   && !GameCanvas.spriteList.isSolidAt(carriedLeft, carriedTop - 10, GameCanvas.gameScreen.carriedSprite, 0)
                                   && !GameCanvas.spriteList.isSolidAt(carriedLeft + carriedWidth, carriedTop - 10, GameCanvas.gameScreen.carriedSprite, 0)) {
                                 GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite), selfTop - carriedHeight - GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite));
                             }
                             else if ((carriedTop > selfTop)
                                   && !GameCanvas.spriteList.isSolidAt(carriedLeft, carriedTop + carriedHeight + 10, GameCanvas.gameScreen.carriedSprite, 0)
                                   && !GameCanvas.spriteList.isSolidAt(carriedLeft + carriedWidth, carriedTop + carriedHeight + 10, GameCanvas.gameScreen.carriedSprite, 0)) {
                                 GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite), selfTop + selfHeight - GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite));
                             }
                         }
                     }
                 }
                 else {
                     if ((carriedTop < selfTop) && (carriedTop + carriedHeight - 10 < selfTop)
                           && !GameCanvas.spriteList.isSolidAt(carriedLeft, carriedTop - 16, GameCanvas.gameScreen.carriedSprite, 0)
                           && !GameCanvas.spriteList.isSolidAt(carriedLeft + carriedWidth, carriedTop - 16, GameCanvas.gameScreen.carriedSprite, 0)) {
                         GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite), selfTop - carriedHeight - GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite) - 1);
                     }
                     else if ((carriedTop > selfTop) && (selfTop + selfHeight - 10 < carriedTop)
                           && !GameCanvas.spriteList.isSolidAt(carriedLeft, carriedTop + carriedHeight + 16, GameCanvas.gameScreen.carriedSprite, 0)
                           && !GameCanvas.spriteList.isSolidAt(carriedLeft + carriedWidth, carriedTop + carriedHeight + 16, GameCanvas.gameScreen.carriedSprite, 0)) {
                         GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite), selfTop + selfHeight - GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite) + 1);
                     }
                     if (GameUtil.isOverlappingItem(GameCanvas.spriteList, GameCanvas.gameScreen.carriedSprite, this, index)) {
                         if ((carriedLeft < selfLeft) && !GameCanvas.spriteList.isFacingLeft(GameCanvas.gameScreen.carriedSprite)) {
                             GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, selfLeft - carriedWidth - GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite) - 1, GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                         }
                         else if ((carriedLeft > selfLeft) && GameCanvas.spriteList.isFacingLeft(GameCanvas.gameScreen.carriedSprite)) {
                             GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite, selfLeft + selfWidth - GameCanvas.spriteList.getOffsetX(GameCanvas.gameScreen.carriedSprite) + 1, GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                         }
                     }
                 }
              }
          }
      }
      else if ((getType(index) == 55) || (getType(index) == 10)) {
         // Types 55 and 10 are pushable blocks. In action 0 a hit while a 301 is carried breaks
         // one (state 1, plus a type 50 with text 1 to 5); otherwise an unsupported block falls 8
         // pixels per tick.
         if ((getAction(index) == 0) && (GameUtil.getHitDamage(this, index) > 0)
               && (GameCanvas.gameScreen.carriedSprite != -1)
               && (GameCanvas.spriteList.getType(GameCanvas.gameScreen.carriedSprite) == 301)) {
            setState(index, 1, 0);
            GameCanvas.effectList.spawn(getX(index), getY(index),  (short)50, (byte)0, (byte)0, false, String.valueOf(getRandomUpTo(5) + 1), (byte)1, (byte)0, (byte)0);
            return;
         }
         if (getAction(index) == 0) {
            if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
               this.moveTo(index, getX(index), getY(index) + 8);
            }
            else if (GameCanvas.gameScreen.carriedSprite == -1) {
               if (GameUtil.isInAttackRange(this, index)) {
                  // A hero whose bottom is above top2 + 10 stands on the block as on a platform,
                  // but without riding its speed. Anything lower counts as side contact.
                  if (GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getOffsetY(0) + GameCanvas.gameScreen.getHeight(0) < top2 + 10) {
                     if (GameCanvas.gameScreen.getSpeedY(0) > 0) {
                        GameCanvas.gameScreen.setState(0, GameCanvas.gameScreen.stateIdleAlt, 0);
                     }
                     if (GameCanvas.gameScreen.getSpeedY(0) >= 0) {
                        GameCanvas.gameScreen.moveTo(0, GameCanvas.gameScreen.getX(0),
                              top2 + 1 - GameCanvas.gameScreen.getHeight(0)
                              - GameCanvas.gameScreen.getOffsetY(0));
                     }
                     GameCanvas.gameScreen.supportSprite = (short)index;
                  }
                  else {
                     if (GameCanvas.gameScreen.supportSprite == index) {
                        GameCanvas.gameScreen.supportSprite = -1;
                     }
                     // the hero faces this block from the side
                     if (((GameCanvas.gameScreen.getX(0) < getX(index)) && !GameCanvas.gameScreen.isFacingLeft(0))
                           || ((GameCanvas.gameScreen.getX(0) > getX(index)) && GameCanvas.gameScreen.isFacingLeft(0))) {
                        // From the side, a walking hero facing the block switches to the push
                        // state. In the push state the block is moved to the hero's leading edge
                        // with one pixel of overlap; if the block is walled on that side the hero
                        // is held against it instead. A hero in any other state is stopped at the
                        // block's edge.
                        if (GameCanvas.gameScreen.getAction(0) == GameCanvas.gameScreen.stateWalk) {
                           GameCanvas.gameScreen.setState(0, GameCanvas.gameScreen.statePush, 0);
                        }
                        else if (GameCanvas.gameScreen.getAction(0) == GameCanvas.gameScreen.statePush) {
                           if (GameCanvas.gameScreen.isFacingLeft(0)) {
                              if (!blockedTopLeft(index)) {
                                 this.moveTo(index, GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getOffsetX(0) - getWidth(index) - getOffsetX(index) + 1,
                                       getY(index));
                              }
                              else {
                                 GameCanvas.gameScreen.moveTo(0, getX(index) + getOffsetX(index) + getWidth(index) - GameCanvas.gameScreen.getOffsetX(0) - 1,
                                       GameCanvas.gameScreen.getY(0));
                              }
                           }
                           else if (!blockedTopRight(index)) {
                              this.moveTo(index, GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getOffsetX(0) + GameCanvas.gameScreen.getWidth(0) - getOffsetX(index) - 1,
                                    getY(index));
                           }
                           else {
                              GameCanvas.gameScreen.moveTo(0, getX(index) + getOffsetX(index) - GameCanvas.gameScreen.getWidth(0) - GameCanvas.gameScreen.getOffsetX(0) + 1,
                                    GameCanvas.gameScreen.getY(0));
                           }
                        }
                        else if (GameCanvas.gameScreen.isFacingLeft(0)) {
                           GameCanvas.gameScreen.moveTo(0, getX(index) + getOffsetX(index) + getWidth(index) - GameCanvas.gameScreen.getOffsetX(0) - 1,
                                 GameCanvas.gameScreen.getY(0));
                        }
                        else {
                           GameCanvas.gameScreen.moveTo(0, getX(index) + getOffsetX(index) - GameCanvas.gameScreen.getWidth(0) - GameCanvas.gameScreen.getOffsetX(0) + 1,
                                 GameCanvas.gameScreen.getY(0));
                        }
                     }
                  }
                  // Count holds the block's own index while the hero touches it, so the release at
                  // 1286 only ends a push this block started. Leaving contact sets count back to
                  // -1.
                  setCount(index, index);
               }
               else {
                  if ((getCount(index) == index) && (GameCanvas.gameScreen.getAction(0) == GameCanvas.gameScreen.statePush)) {
                     GameCanvas.gameScreen.setState(0, GameCanvas.gameScreen.stateIdleAlt, 0);
                  }
                  if (GameCanvas.gameScreen.supportSprite == index) {
                     GameCanvas.gameScreen.supportSprite = -1;
                  }
                  setCount(index, -1);
               }
            }
            else if (GameUtil.isOverlappingItem(GameCanvas.spriteList, GameCanvas.gameScreen.carriedSprite, this, index)) {
               // A carried sprite with its bottom above top2 + 10 claims the block as support. One
               // pressing against its side while facing it is pushed back by its own x speed.
               if (GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getOffsetY(GameCanvas.gameScreen.carriedSprite)
                     + GameCanvas.spriteList.getHeight(GameCanvas.gameScreen.carriedSprite) < top2 + 10) {
                  GameCanvas.gameScreen.supportSprite = (short)index;
               }
               else {
                  if (GameCanvas.gameScreen.supportSprite == index) {
                     GameCanvas.gameScreen.supportSprite = -1;
                  }
                  if (((GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) < getX(index)) && !GameCanvas.spriteList.isFacingLeft(GameCanvas.gameScreen.carriedSprite))
                        || ((GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) > getX(index)) && GameCanvas.spriteList.isFacingLeft(GameCanvas.gameScreen.carriedSprite))) {
                     GameCanvas.spriteList.moveTo(GameCanvas.gameScreen.carriedSprite,
                           GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) - GameCanvas.spriteList.getSpeedX(GameCanvas.gameScreen.carriedSprite),
                           GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite));
                  }
               }
            }
            else if (GameCanvas.gameScreen.supportSprite == index) {
               GameCanvas.gameScreen.supportSprite = -1;
            }
         }
      }
      else if (getType(index) == 51) {
         this.setFacingLeft(index, false);
      }
      else if (getType(index) == 115) {
         // Type 115 with param 1 lasts 30 ticks and then leaves a type 102. Other params wait 15
         // ticks and then fly to a fixed screen spot: y is 20 pixels above the bottom, and x is
         // 84, 56 or 28 pixels from the right edge for variants 1, 5 and 7, or 0 for any other
         // variant.
         setFrame(index, getFrame(index) + 1);
         if (getParam(index) == 1) {
            if (getFrame(index) > 30) {
               GameCanvas.effectList.spawn(getX(index), getY(index),  (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
               kill(index, true);
            }
         }
         else {
            if (getFrame(index) > 15) {
               int destX = 0;
               int destY = GameUtil.canvasHeight - 20;
               if (getVariant(index) == 1) {
                  destX = GameUtil.canvasWidth - 84;
               }
               else if (getVariant(index) == 5) {
                  destX = GameUtil.canvasWidth - 56;
               }
               else if (getVariant(index) == 7) {
                  destX = GameUtil.canvasWidth - 28;
               }
               boolean movedX = false;
               // Count is the horizontal speed. It starts at +1 or -1 when the sprite is more than
               // 5 pixels from destX, and rises by 2 on each tick the sprite is still short of it.
               // Starting at 1 from the left, it moves 3, then 5, then 7 pixels.
               if (getCount(index) == 0) {
                  if (getX(index) - Arena.getCameraX() < destX - 5) {
                     setCount(index, 1);
                  }
                  else if (getX(index) - Arena.getCameraX() > destX + 5) {
                     setCount(index, -1);
                  }
               }
               if ((getX(index) - Arena.getCameraX() < destX && getCount(index) > 0)
                     || (getX(index) - Arena.getCameraX() > destX && getCount(index) < 0)) {
                  movedX = true;
                  setCount(index, getCount(index) + 2);
                  this.moveTo(index, getX(index) + getCount(index), getY(index));
               }
               // Step is the downward speed in the same way: 1 once above destY, then 3, 5, 7
               // pixels per tick. Once y has reached destY and no sideways move happened this
               // tick, it leaves a type 102 and is removed.
               if (getStep(index) == 0) {
                  if (getY(index) - Arena.getCameraY() < destY) {
                     setStep(index, 1);
                  }
               }
               if (getY(index) - Arena.getCameraY() < destY) {
                  setStep(index, getStep(index) + 2);
                  this.moveTo(index, getX(index), getY(index) + getStep(index));
               }
               else {
                  if (!movedX) {
                     GameCanvas.effectList.spawn(getX(index), getY(index),  (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                     kill(index, true);
                  }
               }
            }
         }
      }
      else if (getType(index) == 106) {
         // Type 106 deals its text, read as a number, on every in-range tick; updateMonster fills
         // that text from column 3 of the level row of the type 403 that left it.
         if (GameUtil.isInAttackRange(this, index)) {
            GameCanvas.gameScreen.damageHero(Integer.parseInt(getText(index)));
         }
      }
      else if (getType(index) < 5) {
         // Types below 5 claim gameScreen.touchedItem while in range and clear it on leaving, but
         // only if they still hold it, so two items do not clear each other.
         if (GameUtil.isInAttackRange(this, index) &&  (GameCanvas.gameScreen.touchedItem != index)) {
            GameCanvas.gameScreen.touchedItem = (short)index;
         }
         else if (!GameUtil.isInAttackRange(this, index) && (GameCanvas.gameScreen.touchedItem == index)) {
            GameCanvas.gameScreen.touchedItem = -1;
         }
      }
      else if (getType(index) == 50) {
         // Type 50 is a collectable. More than two blocked corners removes it, though the checks
         // below still run on that tick. Params 0 and 1 count frames and cannot be collected
         // before frame 20. An exception is printed, and the tick then continues to commitFrame.
         try {
            int count = 0;
            if (blockedBottomLeft(index)) {
               count++;
            }
            if (blockedTopLeft(index)) {
               count++;
            }
            if (blockedBottomRight(index)) {
               count++;
            }
            if (blockedTopRight(index)) {
               count++;
            }
            if (count > 2) {
               kill(index, true);
            }

            if (getParam(index) < 2) {
               setFrame(index, getFrame(index) + 1);
            }
            if ((getParam(index) < 2) && (getFrame(index) < 20)) {
               return;
            }

            // Collecting adds 1 to itemCounts[0] and shows a type 116 whose last argument is
            // 10. Under "jx" it also plays teacher23.
            if (GameUtil.isInAttackRange(this, index) && (getTimer(index) == 0)) {
               GameCanvas.gameScreen.itemCounts[0]++;
               kill(index, true);
               GameCanvas.effectList.spawn(getX(index), getY(index) - 20,  (short)116, (byte)0, (byte)0, false,
                  "", (byte)0, (byte)0, (byte)10);
               if (GameUtil.midiPrefix.equals("jx")) {
                  GameCanvas.stageScreen.script.addScriptByName("teacher23");
               }
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      else if ((getType(index) == 101) || (getType(index) == 52)) {
         // Types 101 and 52 count frames only while no stage text is shown, or when there is no
         // stage screen, and do nothing for their first 3 frames. The hit code spawns them when a
         // sprite weakens, with that sprite's index as text.
         if ((GameCanvas.stageScreen == null) || ((GameCanvas.stageScreen != null) && !GameCanvas.stageScreen.textShown)) {
            setFrame(index, getFrame(index) + 1);
         }
         if (getFrame(index) < 3) {
            return;
         }
         // the text holds the sprite index this marker belongs to
         int owner = Integer.parseInt(getText(index));
         // Each owner type has its own rule for keeping the marker. 301 and 305 keep it while in
         // action 7 or with a non-zero frame, 307 while in action 15 or 16, and 302, 303, 304 and
         // 306 while in action 1. Any other owner keeps it until it is removed, which 1459 checks
         // for every owner.
         if ((GameCanvas.spriteList.getType(owner) != 301) && (GameCanvas.spriteList.getType(owner) != 305)) {
            if (GameCanvas.spriteList.getType(owner) == 307) {
               if (((GameCanvas.spriteList.getAction(owner) != 15) && (GameCanvas.spriteList.getAction(owner) != 16))
                     || GameCanvas.spriteList.isRemoved(owner)) {
                  kill(index, true);
               }
            }
            else if ((GameCanvas.spriteList.getType(owner) != 303) && (GameCanvas.spriteList.getType(owner) != 302)
                  && (GameCanvas.spriteList.getType(owner) != 304)) {
               if ((GameCanvas.spriteList.getType(owner) == 306) && (GameCanvas.spriteList.getAction(owner) != 1)) {
                  kill(index, true);
               }
            }
            else if (GameCanvas.spriteList.getAction(owner) != 1) {
               kill(index, true);
            }
         }
         else if (((GameCanvas.spriteList.getAction(owner) != 7) && (GameCanvas.spriteList.getFrame(owner) == 0))
               || GameCanvas.spriteList.isRemoved(owner)) {
            kill(index, true);
         }
         if (GameCanvas.spriteList.isRemoved(owner)) {
            kill(index, true);
         }
      }
      else if (getType(index) == 401) {
         // Type 401 in action 0 reacts when the target's x is within 30 pixels of its box and the
         // target's bottom lies within 20 pixels of its box's vertical span. It turns toward the
         // target and enters state 2 with frame 1.
         if (((left2 - 30 < left1) && (left2 + width2 + 30 > left1))
            && ((top2 + height2 + 20 > targetBottom) && (top2 - 20 < targetBottom))
            && (getAction(index) == 0))  {
                if ((getX(index) > left1) && (!isFacingLeft(index))) {
                    setFacingLeft(index, true);
                }
                else if ((getX(index) < left1) && (isFacingLeft(index))) {
                    setFacingLeft(index, false);
                }
                setFrame(index, 1);
                setState(index, 2, 0);
         }
      }
      else if (getType(index) == 113) {
         // Type 113, spawned by type 303, falls frame / 2 pixels per tick in action 0, so frame 10
         // drops 5. Contact deals 20, and landing after frame 20 ends the fall; both lead to state
         // 1, in which updateMonster removes it.
         if (getAction(index) == 0) {
            setFrame(index, getFrame(index) + 1);
            this.moveTo(index, getX(index), getY(index) + (getFrame(index)/2));
            if (GameUtil.isInAttackRange(this, index)) {
               setState(index, 1, 0);
               GameCanvas.gameScreen.damageHero(20);
            }
            else if ((getFrame(index) > 20) && (blockedBottomLeft(index) || blockedBottomRight(index))) {
               setState(index, 1, 0);
            }
         }
      }
      else if (getType(index) == 402) {
         // Type 402 with a non-zero param goes straight to state 3 and is removed 30 frames later.
         // In action 3 it takes no hit damage below.
         if ((getParam(index) != 0)
               && (getAction(index) != 3)) {
            setState(index, 3, 0);
         }
         if ((getAction(index) == 0)
               && isActive(index)) {
            // In action 0 while active, frame cycles 0 to 29 and a type 402 effect falls from its
            // bottom at frames 1, 7, 13, 19 and 25, five per cycle.
            if ((getFrame(index) % 6) == 1) {
               GameCanvas.effectList.spawn(getX(index),  getY(index) + getOffsetY(index) + getHeight(index), (short)402,
                                           (byte)0, (byte)3, false, "", (byte)1, (byte)0, (byte)3);
            }
            setFrame(index, getFrame(index) + 1);
            if (getFrame(index) > 29) {
               setFrame(index, 0);
            }
         }
         else if (getAction(index) == 3) {
            setFrame(index, getFrame(index) + 1);
            if (getFrame(index) > 30) {
               kill(index, true);
            }
         }
      }
      else if (getType(index) == 408) {
         // Type 408 picks state 1 or 2 at random whenever it is in action 0, and deals column 3 of
         // its level row on every in-range tick.
         if ((getAction(index) == 0)) {
            if ((Math.abs(random.nextInt()) % 2) == 0) {
               setState(index, 1, 0);
            }
            else {
               setState(index, 2, 0);
            }
         }
         if (GameUtil.isInAttackRange(this, index)) {
            GameCanvas.gameScreen.damageHero(GameUtil.getShortCell(getLevel(index), 3));
         }
         // Count holds pending reversals. A positive count is spent one at a time in action 1 by
         // switching to 2, and a negative count in action 2 by switching to 1; count 3 gives three
         // extra turns.
         if ((getCount(index) > 0)
               && (getAction(index) == 1)) {
            setCount(index, getCount(index) - 1);
            setState(index, 2, 0);
         }
         if ((getCount(index) < 0)
               && (getAction(index) == 2)) {
            setCount(index, getCount(index) + 1);
            setState(index, 1, 0);
         }
      }
      else if (getType(index) == 410) {
         // Type 410 triggers when the target is within 30 pixels horizontally and the target's
         // bottom is within 10 pixels of its own bottom. In action 1 with frame 0 it enters state
         // 0 with frame 1. At frame 13 it fires two type 421 shots 5 pixels to either side, one
         // with variant 1 so it faces left, and frame returns to 0 after 100, ending the cooldown.
         if (((left2 - 30 < left1) && (left2 + width2 + 30 > left1))
            && ((top2 + height2 - 10 < targetBottom) && (top2 + height2 + 10 > targetBottom))
            && (getAction(index) == 1) && (getFrame(index) == 0)) {
            setState(index, 0, 0);
            setFrame(index, 1);
         }
         if ((getAction(index) == 0) && (getFrame(index) == 13)) {
            GameCanvas.effectList.spawn(getX(index) + 5, top2,  (short)421, (byte)0, (byte)0, true,
                   String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
            GameCanvas.effectList.spawn(getX(index) - 5, top2,  (short)421, (byte)0, (byte)0, false,
                  String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)1, (byte)0);
         }
         if (getFrame(index) != 0) {
            setFrame(index, getFrame(index) + 1);
            if (getFrame(index) > 100) {
               setFrame(index, 0);
            }
         }
      }
      else if ((getType(index) == 409)) {
         // Type 409 always faces right and triggers on horizontal distance alone, within 30 pixels
         // of its box. In action 0 frame advances twice per tick, and at frame 3 it spawns a type
         // 420 carrying column 3 of its level row; frame clears once it passes 70.
         setFacingLeft(index, false);
         if (((left2 - 30 < left1) && (left2 + width2 + 30 > left1))
            && (getAction(index) == 1) && (getFrame(index) == 0)) {
            setState(index, 0, 0);
            setFrame(index, 1);
         }
         else {
            if (getAction(index) == 0) {
                setFrame(index, getFrame(index) + 1);
                if (getFrame(index) == 3) {
                   GameCanvas.effectList.spawn(getX(index) + 8, getY(index) + getOffsetY(index), (short)420, (byte)0, (byte)0, false,
                        String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
                }
            }
         }
         if (getFrame(index) != 0) {
            setFrame(index, getFrame(index) + 1);
            if (getFrame(index) > 70) {
               setFrame(index, 0);
            }
         }
      }
      else if (getType(index) == 403) {
         // Type 403 attacks when the target is within 50 pixels horizontally and its bottom is
         // within 10 of its own, turning toward it. At frame 4 of action 2 it spawns a type 427 15
         // pixels ahead, and frame is cleared whenever it is back in action 0.
         if (((left2 - 50 < left1) && (left2 + width2 + 50 > left1))
            && ((top2 + height2 - 10 < targetBottom) && (top2 + height2 + 10 > targetBottom))
            && (getAction(index) == 1) && (getFrame(index) == 0)) {
                setState(index, 2, 0);
                if (left2 < left1) setFacingLeft(index, false);
                else               setFacingLeft(index, true);
            }
         if (getAction(index) == 2) {
            setFrame(index, getFrame(index) + 1);
            if (getFrame(index) == 4) {
                if (isFacingLeft(index)) {
                   GameCanvas.effectList.spawn(getX(index) - 15, top2 + height2/2 + 10, (short)427, (byte)0, (byte)0, true,
                       String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
                }
                else {
                   GameCanvas.effectList.spawn(getX(index) + 15, top2 + height2/2 + 10, (short)427, (byte)0, (byte)0, false,
                        String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
                }

            }
         }
         else {
            if (getAction(index) == 0) {
                setFrame(index, 0);
            }
         }
         // At 20 health or less it is held in state 3 and its timer is set to 1 every tick. The
         // hit code below needs timer 0, so health stops dropping, and updateMonster then removes
         // the sprite.
         if (getHealth(index) <= 20) {
            if (getAction(index) != 3) {
                setState(index, 3, 0);
            }
            setTimer(index, 1);
         }
      }
      else if (getType(index) == 404) {
         // Type 404 uses frame as a 60-tick cooldown once it starts. Both attacks need action 1,
         // frame 0 and a target bottom within 10 pixels of its own: within 30 pixels it enters
         // state 2, and within 50 it enters state 3, which spawns a type 422 15 pixels ahead at
         // frame 4.
         if (getFrame(index) != 0) {
            setFrame(index, getFrame(index) + 1);
         }
         if (getFrame(index) >= 60) {
            setFrame(index, 0);
         }
         if (((left2 - 30 < left1) && (left2 + width2 + 30 > left1))
            && ((top2 + height2 - 10 < targetBottom) && (top2 + height2 + 10 > targetBottom))
            && (getAction(index) == 1) && (getFrame(index) == 0)) {
                setState(index, 2, 0);
                setFrame(index, 1);
                if (left2 < left1) setFacingLeft(index, false);
                else               setFacingLeft(index, true);
            }
         else if (((left2 - 50 < left1) && (left2 + width2 + 50 > left1))
               && ((top2 + height2 - 10 < targetBottom) && (top2 + height2 + 10 > targetBottom))
               && (getAction(index) == 1) && (getFrame(index) == 0)) {
                   setState(index, 3, 0);
                   setFrame(index, 1);
                   if (left2 < left1) setFacingLeft(index, false);
                   else               setFacingLeft(index, true);
               }
         if (getAction(index) == 3) {
            if (getFrame(index) == 4) {
                if (isFacingLeft(index)) {
                   GameCanvas.effectList.spawn(getX(index) - 15, top2 + height2/2 + 10, (short)422, (byte)0, (byte)0, true,
                       String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
                }
                else {
                   GameCanvas.effectList.spawn(getX(index) + 15, top2 + height2/2 + 10, (short)422, (byte)0, (byte)0, false,
                        String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
                }

            }
         }
         else {
            if (getAction(index) == 0) {
                setFrame(index, 0);
            }
         }
      }
      else if (getType(index) == 405) {
         // Type 405 patrols within 60 pixels of its home x, turning at either limit, and deals
         // column 3 of its level row on every in-range tick.
         if ((left2 < getHomeX(index) - 60) && (isFacingLeft(index))) {
            setFacingLeft(index, false);
         }
         if ((left2 > getHomeX(index) + 60) && (!isFacingLeft(index))) {
            setFacingLeft(index, true);
         }
         if (GameUtil.isInAttackRange(this, index)) {
            GameCanvas.gameScreen.damageHero(GameUtil.getShortCell(getLevel(index), 3));
         }
      }
      else if (getType(index) == 411) {
         // Type 411 charges when the target is within 20 pixels horizontally and its bottom within
         // 20 of its own, using frame as a 100-tick cooldown. It deals the column 3 damage
         // whenever canAttack holds during action 2.
         if (getFrame(index) > 0) {
            setFrame(index, getFrame(index) + 1);
         }
         if (getFrame(index) > 100) {
            setFrame(index, 0);
         }
         if (((left2 - 20 < left1) && (left2 + width2 + 20 > left1))
            && ((top2 + height2 - 20 < targetBottom) && (top2 + height2 + 20 > targetBottom))
            && (getAction(index) == 1) && (getFrame(index) == 0)) {
                setState(index, 2, 0);
                setFrame(index, 1);
                if (left2 < left1) setFacingLeft(index, false);
                else               setFacingLeft(index, true);
            }
         if (getAction(index) == 2) {
            if (GameUtil.canAttack(this, index)) {
               GameCanvas.gameScreen.damageHero(GameUtil.getShortCell(getLevel(index), 3));
            }
         }
      }
      else if (getType(index) == 406) {
         // Type 406 patrols within 80 pixels of home in action 0. In action 1 off cooldown it
         // enters state 2 when the target's bottom is more than 20 below its own and the target's
         // x is within 40 pixels of either side of its box, facing that side. In action 2 a hit,
         // or dropping below the target's bottom, sends it into state 3 with facing reversed. In
         // action 3 it returns to state 1 once it is back above its home y.
         if (getFrame(index) > 0) {
            setFrame(index, getFrame(index) + 1);
         }
         if (getFrame(index) > 100) {
            setFrame(index, 0);
         }
         if (getAction(index) == 0) {
            if ((left2 < getHomeX(index) - 80) && (isFacingLeft(index))) {
               setFacingLeft(index, false);
            }
            if ((left2 > getHomeX(index) + 80) && (!isFacingLeft(index))) {
               setFacingLeft(index, true);
            }
         }
         else if ((getAction(index) == 1) && (getFrame(index) == 0)) {
            if (targetBottom > top2 + height2 + 20) {
               if ((left1 > left2 - 40) && (left1 < left2)) {
                  setState(index, 2, 0);
                  setFrame(index, 1);
                  setFacingLeft(index, true);
               }
               else if ((left1 > left2 + width2) && (left1 < left2 + width2 + 40)) {
                  setState(index, 2, 0);
                  setFrame(index, 1);
                  setFacingLeft(index, false);
               }
            }
         }
         else {
            if (getAction(index) == 2) {
               if (GameUtil.canAttack(this, index)) {
                   GameCanvas.gameScreen.damageHero(GameUtil.getShortCell(getLevel(index), 3));
                   setState(index, 3, 0);
                   setFacingLeft(index, !isFacingLeft(index));
               }
               else if (this.getY(index) > targetBottom) {
                  setState(index, 3, 0);
                  setFacingLeft(index, !isFacingLeft(index));
               }
            }
            else if (getAction(index) == 3) {
               if (this.getY(index) < this.getHomeY(index)) {
                   setState(index, 1, 0);
                   setFacingLeft(index, !isFacingLeft(index));
                   this.moveTo(index, getX(index), getY(index));
               }
            }
         }
      }
      else if (getType(index) == 407) {
         // Type 407 turns at 60 pixels either side of home in action 0. In action 1 it switches to
         // state 2 once blocked above or 60 above home; in action 2 it switches to state 1 once
         // blocked below or 60 below home. In action 3, a target lower than its bottom and within
         // 30 pixels horizontally starts state 4, and frame 6 of that state drops a type 423 60
         // pixels below.
         if (getFrame(index) > 0) {
            setFrame(index, getFrame(index) + 1);
         }
         if (getFrame(index) > 80) {
            setFrame(index, 0);
         }
         if (getAction(index) == 0) {
            if (((left2 < getHomeX(index) - 60) && (isFacingLeft(index)))
               || ((left2 > getHomeX(index) + 60) && (!isFacingLeft(index)))) {
               setFacingLeft(index, !isFacingLeft(index));
            }
         }
         else if (getAction(index) == 1) {
            if (this.blockedTopLeft(index) || this.blockedTopRight(index)
              || (top2 < getHomeY(index) - 60)) {
               setState(index, 2, 0);
            }
         }
         else if (getAction(index) == 2) {
            if (this.blockedBottomLeft(index) || this.blockedBottomRight(index)
              || (top2 > getHomeY(index) + 60)) {
               setState(index, 1, 0);
            }
         }
         else if (((left2 - 30 < left1) && (left2 + width2 + 30 > left1))
               && (targetBottom > top2 + height2)
               && (getAction(index) == 3) && (getFrame(index) == 0)) {
            setState(index, 4, 0);
            setFrame(index, 1);
         }
         else if ((getAction(index) == 4) && (getFrame(index) == 6)) {
            GameCanvas.effectList.spawn(getX(index),  getY(index) + 60, (short)423, (byte)0, (byte)0, false,
                  String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0, (byte)0, (byte)0);
         }
      }
      else if (getType(index) == 423) {
         // Type 423 hits only once. Contact or landing in action 0 switches it to state 1, and it
         // is removed five frames into action 1.
         if (getAction(index) == 1) {
            setFrame(index, getFrame(index) + 1);
            if (getFrame(index) > 4) {
               kill(index, true);
            }
         }
         if (GameUtil.isInAttackRange(this, index)) {
            if (getAction(index) == 0) {
               setState(index, 1, 0);
               GameCanvas.gameScreen.damageHero(Integer.parseInt(getText(index)));
            }
         }
         if (((this.blockedBottomLeft(index)) || (blockedBottomRight(index))) && (getAction(index) == 0)) {
            setState(index, 1, 0);
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 420) {
         // Type 420 deals its text as damage only once, on first contact in action 0, then stays
         // in state 1 until updateMonster removes it.
         if ((getAction(index) == 0) && GameUtil.isInAttackRange(this, index)) {
            setState(index, 1, 0);
            GameCanvas.gameScreen.damageHero(Integer.parseInt(getText(index)));
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 421) {
         // Type 421 faces by its variant. It is removed with a type 103 effect on contact or on
         // touching a floor corner, and deals damage only on contact.
         if  (getVariant(index) == 1) {
            setFacingLeft(index, true);
         }
         else {
            setFacingLeft(index, false);
         }
         if (GameUtil.isInAttackRange(this, index) || (this.blockedBottomLeft(index)) || (blockedBottomRight(index))) {
            kill(index, true);
            if (GameUtil.isInAttackRange(this, index)) {
               GameCanvas.gameScreen.damageHero(Integer.parseInt(getText(index)));
            }
            GameCanvas.effectList.spawn(getX(index), getY(index),  (short)103, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 424) {
         // Type 424 enters state 1 on contact, dealing its text as damage, or on touching a
         // ceiling corner; updateMonster then removes it.
         if (GameUtil.isInAttackRange(this, index) && (getAction(index) == 0)) {
            setState(index, 1, 0);
            GameCanvas.gameScreen.damageHero(Integer.parseInt(getText(index)));
         }
         else if (((this.blockedTopLeft(index)) || (blockedTopRight(index))) && (getAction(index) == 0)) {
            setState(index, 1, 0);
         }
      }
      else if ((getType(index) == 427) || (getType(index) == 422)) {
         // Types 427 and 422 deal their text as damage and vanish on contact, and vanish without
         // damage on touching a ceiling corner.
         if (GameUtil.isInAttackRange(this, index)) {
            GameCanvas.gameScreen.damageHero(Integer.parseInt(getText(index)));
            kill(index, true);
         }
         else if (blockedTopLeft(index) || blockedTopRight(index)) {
            kill(index, true);
         }
      }
      else if ((getType(index) == 301)
           || (getType(index) == 305)
             || (getType(index) == 307)) {
         // Under the "jx" prefix these types are held in state 1 until teacherStep reaches 6.
         if (GameUtil.midiPrefix.equals("jx") && (GameCanvas.gameScreen.teacherStep < 6) && (getAction(index) != 1)) {
            setState(index, 1, 0);
         }
         // While this sprite is the focused sprite and a puzzle is open, 301 and 305 are held in
         // state 7, and 307 in state 16 while airborne or 15 when grounded.
         if ((GameCanvas.gameScreen.focusedSprite != -1) && (GameCanvas.gameScreen.focusedSprite == index)
               && GameCanvas.gameScreen.puzzleActive) {
            if ((getType(index) != 301) && (getType(index) != 305)) {
               if (getType(index) == 307) {
                  if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
                     if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
                        setState(index, 16, 0);
                     }
                  }
                  else {
                     setState(index, 15, 0);
                  }
               }
            }
            else {
               setState(index, 7, 0);
            }
         }
         // The block below runs only while this sprite is not the carried one; a carried sprite
         // has its frame zeroed at 1985 instead.
         if (GameCanvas.gameScreen.carriedSprite != index) {
            // While the fade timer is non-zero it counts to 60, and the other behaviour in this
            // block is skipped. Past 60 the sprite is removed and leaves a type 102.
            if (getFadeTimer(index) != 0) {
               setFadeTimer(index, getFadeTimer(index) + 1);
               if (getFadeTimer(index) > 60) {
                  setFadeTimer(index, 0);
                  kill(index, true);
                  GameCanvas.effectList.spawn(getX(index), getY(index), (short)102, (byte)0, (byte)0,
                        false, "", (byte)0, (byte)0, (byte)0);
               }
            }
            else if ((getType(index) != 301) && (getType(index) != 305)) {
               // Type 307 cycles count from 0 to 500 for updateMonster and uses phase as a
               // 100-tick cooldown. In action 1 or 21 off cooldown, a target within 80 pixels
               // horizontally and 20 of its bottom starts the cooldown and turns it toward the
               // hero. On that tick it attacks about one time in five, with state 5 from action 1
               // or 6 from action 21, and otherwise enters state 0 or 4.
               if (getType(index) == 307) {
                  setCount(index, getCount(index) + 1);
                  if (getCount(index) > 500) {
                     setCount(index, 0);
                  }
                  if (getPhase(index) > 0) {
                     setPhase(index, getPhase(index) + 1);
                  }
                  if (getPhase(index) > 100) {
                     setPhase(index, 0);
                  }
                  if (((getAction(index) == 1) || (getAction(index) == 21)) && (getPhase(index) == 0)) {
                     if ((left2 - 80 < left1) && (left2 + width2 + 80 > left1)
                           && (top2 + height2 + 20 > targetBottom) && (top2 + height2 - 20 < targetBottom)
                           && (getPhase(index) == 0)) {
                        setPhase(index, 1);
                        if (getX(index) > GameCanvas.gameScreen.getX(0)) {
                           setFacingLeft(index, true);
                        }
                        else {
                           setFacingLeft(index, false);
                        }
                     }
                     if (getPhase(index) == 1) {
                        if (getRandomUpTo(5) == 0) {
                           if (getAction(index) == 1) {
                              setState(index, 5, 0);
                           }
                           else if (getAction(index) == 21) {
                              setState(index, 6, 0);
                           }
                        }
                        else if (getAction(index) == 1) {
                           setState(index, 0, 0);
                        }
                        else if (getAction(index) == 21) {
                           setState(index, 4, 0);
                        }
                     }
                  }
                  // In action 15 or 16 it becomes the focused sprite while the hero is in range
                  // with nothing carried, and gives that up on leaving those actions.
                  if (((getAction(index) == 15) || (getAction(index) == 16)) && GameUtil.isInAttackRange(this, index)
                        && (GameCanvas.gameScreen.carriedSprite == -1)) {
                     GameCanvas.gameScreen.focusedSprite = (short)index;
                  }
                  if ((getAction(index) != 15) && (getAction(index) != 16) && (index == GameCanvas.gameScreen.focusedSprite)) {
                     GameCanvas.gameScreen.focusedSprite = -1;
                  }
               }
            }
            else {
               // Type 301 in action 0 enters state 2 when the target's x is within 30 pixels of
               // its box and the target's bottom within 20 of its vertical span, or state 3 within
               // 60 pixels. Either way it turns toward the hero.
               if (getAction(index) == 0) {
                  if (getType(index) == 301) {
                     if ((left2 - 30 < left1) && (left2 + width2 + 30 > left1)
                           && (top2 + height2 + 20 > targetBottom) && (top2 - 20 < targetBottom)) {
                        setState(index, 2, 0);
                        if (getX(index) > GameCanvas.gameScreen.getX(0)) {
                           setFacingLeft(index, true);
                        }
                        else {
                           setFacingLeft(index, false);
                        }
                     }
                     else if ((left2 - 60 < left1) && (left2 + width2 + 60 > left1)
                           && (top2 + height2 + 20 > targetBottom) && (top2 - 20 < targetBottom)) {
                        if (getX(index) > GameCanvas.gameScreen.getX(0)) {
                           setFacingLeft(index, true);
                        }
                        else {
                           setFacingLeft(index, false);
                        }
                        setState(index, 3, 0);
                     }
                  }
                  else if ((getType(index) == 305) && (left2 - 40 < left1)
                        && (left2 + width2 + 40 > left1) && (top2 + height2 + 20 > targetBottom)
                        && (top2 - 20 < targetBottom)) {
                     // Type 305 within 40 pixels reads the tiles at mid-height on each side of its
                     // box. It enters state 3 when neither is tile value 2, otherwise state 2, and
                     // turns toward the hero.
                     if (Arena.getTile(getX(index) + getOffsetX(index),
                           getY(index) + getOffsetY(index) + getHeight(index) / 2) != 2) {
                        if (Arena.getTile(getX(index) + getOffsetX(index) + getWidth(index),
                              getY(index) + getOffsetY(index) + getHeight(index) / 2) != 2) {
                           setState(index, 3, 0);
                        }
                        else {
                           setState(index, 2, 0);
                        }
                     }
                     else {
                        setState(index, 2, 0);
                     }
                     if (getX(index) > GameCanvas.gameScreen.getX(0)) {
                        setFacingLeft(index, true);
                     }
                     else {
                        setFacingLeft(index, false);
                     }
                  }
               }
               else if ((getAction(index) == 7) && GameUtil.isInAttackRange(this, index)
                     && (GameCanvas.gameScreen.carriedSprite == -1)) {
                  // In action 7 a 301 or 305 becomes the focused sprite while the hero is in range
                  // with nothing carried.
                  GameCanvas.gameScreen.focusedSprite = (short)index;
               }
               if ((getAction(index) != 7) && (index == GameCanvas.gameScreen.focusedSprite)) {
                  GameCanvas.gameScreen.focusedSprite = -1;
               }
            }
            // The capture target is also released when out of range, the hero is in neither
            // capture state and no puzzle is open.
            if ((GameCanvas.gameScreen.focusedSprite == index)
                  && (GameCanvas.gameScreen.getAction(0) != GameCanvas.gameScreen.stateCapture)
                  && (GameCanvas.gameScreen.getAction(0) != GameCanvas.gameScreen.stateCaptureHold)
                  && !GameUtil.isInAttackRange(this, index) && !GameCanvas.gameScreen.puzzleActive) {
               GameCanvas.gameScreen.focusedSprite = -1;
            }
         }
         else {
            setFrame(index, 0);
         }
         // Type 307 counts step each tick and fires a type 424 on the second tick of actions 0, 4,
         // 5, 6, 7, 11, 12 and 13. Any other action zeroes step, so each run of those actions
         // fires once. Actions 0, 5, 7 and 12 fire 36 pixels ahead and 13 up, and 4, 6, 11 and 13
         // fire 39 ahead and 8 up. The first pair of each group spawns into effectList and the
         // second into gameScreen.
         if (getType(index) == 307) {
            setStep(index, getStep(index) + 1);
            if (getAction(index) == 0) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.effectList.spawn(getX(index) - 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(getX(index) + 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 7) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.gameScreen.spawn(getX(index) - 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.gameScreen.spawn(getX(index) + 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 5) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.effectList.spawn(getX(index) - 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(getX(index) + 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 12) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.gameScreen.spawn(getX(index) - 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.gameScreen.spawn(getX(index) + 36, getY(index) - 13, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 4) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.effectList.spawn(getX(index) - 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(getX(index) + 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 11) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.gameScreen.spawn(getX(index) - 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.gameScreen.spawn(getX(index) + 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 6) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.effectList.spawn(getX(index) - 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(getX(index) + 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 13) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.gameScreen.spawn(getX(index) - 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.gameScreen.spawn(getX(index) + 39, getY(index) - 8, (short)424, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else {
               setStep(index, 0);
            }
         }
         else if (getType(index) == 306) {
            setStep(index, getStep(index) + 1);
            if (getAction(index) == 5) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.effectList.spawn(getX(index) - 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(getX(index) + 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 11) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.gameScreen.spawn(getX(index) - 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.gameScreen.spawn(getX(index) + 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else {
               setStep(index, 0);
            }
         }
         else if (getType(index) == 302) {
            setStep(index, getStep(index) + 1);
            if (getAction(index) == 2) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.effectList.spawn(getX(index) - 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(getX(index) + 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else if (getAction(index) == 6) {
               if (getStep(index) == 2) {
                  if (isFacingLeft(index)) {
                     GameCanvas.gameScreen.spawn(getX(index) - 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, true,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
                  else {
                     GameCanvas.gameScreen.spawn(getX(index) + 39, top2 + height2 / 2, (short)425, (byte)0,
                           (byte)0, false,
                           String.valueOf(GameUtil.getShortCell(getLevel(index), 3)), (byte)0,
                           (byte)0, (byte)0);
                  }
               }
            }
            else {
               setStep(index, 0);
            }
         }
         // While a puzzle or stage text is open, setState is called again every tick with the
         // current action for a 307 in action 15 or 16, and for a 301 or 305 in action 7.
         if (GameCanvas.gameScreen.puzzleActive || GameCanvas.stageScreen.textShown) {
            if ((getType(index) != 301) && (getType(index) != 305)) {
               if ((getType(index) == 307) && ((getAction(index) == 15) || (getAction(index) == 16))) {
                  setState(index, getAction(index), 0);
               }
            }
            else if (getAction(index) == 7) {
               setState(index, 7, 0);
            }
         }
      }
      else if (getType(index) == 302) {

      }
      else if (getType(index) == 303) {
         // Type 303's count, started at 1 by updateMonster, rises each tick. At 12, 29 and 46 it
         // calls startShake and drops four type 113 sprites from the camera's top edge, one in
         // each quarter of the screen width; with a width of 240, the one for i = 2 appears at
         // camera x plus 120 to 179. The counter rises every tick for the wait in updateMonster.
         if (getCount(index) > 0) {
            setCount(index, getCount(index) + 1);
         }
         setCounter(index, getCounter(index) + 1);
         if (getCount(index) == 12 || getCount(index) == 29 || getCount(index) == 46) {
            GameCanvas.gameScreen.startShake();
            for (int i = 0; i < 4; i++) {
                int x = (((GameUtil.canvasWidth/4) * i) + Math.abs(random.nextInt() % (GameUtil.canvasWidth/4)));
                GameCanvas.spriteList.spawn(Arena.getCameraX() + x, Arena.getCameraY(), (short)113, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
            }
         }
      }
      else if (getType(index) == 304) {
         // Type 304 spawns a type 429 at the hero's x and its own y when animation frame 22 of
         // action 4 shows. The eighth spawn argument is 1 when it faces left and 0 otherwise.
         if ((getAction(index) == 4) && (getAnimFrame(index) == 22)) {
            if (isFacingLeft(index)) {
               GameCanvas.spriteList.spawn(GameCanvas.gameScreen.getX(0), getY(index),
                     (short)429, (byte)0, (byte)0, isFacingLeft(index), "", (byte)1, (byte)0, (byte)0);
            }
            else {
               GameCanvas.spriteList.spawn(GameCanvas.gameScreen.getX(0), getY(index),
                     (short)429, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)0);
            }
         }
      }
      else if (getType(index) == 429) {
         // Type 429 faces by its param and deals 15 to the target only once, latched by phase.
         if (getParam(index) == 0) {
            setFacingLeft(index, false);
         }
         else {
            setFacingLeft(index, true);
         }
         if (GameUtil.isInAttackRange(this, index)) {
            if (getPhase(index) == 0) {
               GameCanvas.gameScreen.damageHero(15);
               setPhase(index, 1);
            }
         }
      }
      else if (getType(index) == 306) {
         // Type 306 fires once whenever its attack action shows a body, meaning a non-zero body
         // width. Phase latches the shot and is released when the width returns to 0. Action 6
         // drops a type 428 from its bottom, and action 5 sends a type 425 from the side it faces,
         // each after turning toward the hero; any other action clears the latch.
         if ((getAction(index) == 6)) {
            if ((getBodyWidth(index) != 0) && (getPhase(index) == 0)) {
               if (getX(index)  < GameCanvas.gameScreen.getX(0)) {
                  setFacingLeft(index, false);
               }
               else {
                  setFacingLeft(index, true);
               }
               GameCanvas.spriteList.spawn(getX(index), getY(index) + getOffsetY(index) + getHeight(index),
                  (short)428, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
               setPhase(index, 1);
            }
            else if (getBodyWidth(index) == 0) {
               setPhase(index, 0);
            }
         }
         else if (getAction(index) == 5) {
            if ((getBodyWidth(index) != 0) && (getPhase(index) == 0)) {
               if (getX(index)  < GameCanvas.gameScreen.getX(0)) {
                  setFacingLeft(index, false);
               }
               else {
                  setFacingLeft(index, true);
               }
               if (isFacingLeft(index)) {
                  GameCanvas.spriteList.spawn(getX(index) + getBoxOffsetX(index), getY(index) - 20,
                     (short)425, (byte)0, (byte)0, true, "", (byte)0, (byte)0, (byte)0);
               }
               else {
                  GameCanvas.spriteList.spawn(getX(index) + getBoxOffsetX(index) + getBodyWidth(index), getY(index) - 20,
                     (short)425, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
               }
               setPhase(index, 1);
            }
            else if (getBodyWidth(index) == 0) {
               setPhase(index, 0);
            }
         }
         else if (getPhase(index) > 0) {
            setPhase(index, 0);
         }
      }
      else if (getType(index) == 428) {
         // Type 428 deals 20 on contact; contact or a floor corner puts it in state 1, where
         // updateMonster removes it. Type 425 below does the same with 30 damage and a ceiling
         // corner.
         if (getAction(index) == 0 && (GameUtil.isInAttackRange(this, index) || blockedBottomLeft(index) || blockedBottomRight(index))) {
            if (GameUtil.isInAttackRange(this, index)) {
               GameCanvas.gameScreen.damageHero(20);
            }
            setState(index, 1, 0);
         }
      }
      else if (getType(index) == 425) {
         if (getAction(index) == 0 && (GameUtil.isInAttackRange(this, index) || blockedTopLeft(index) || blockedTopRight(index))) {
            if (GameUtil.isInAttackRange(this, index)) {
               GameCanvas.gameScreen.damageHero(30);
            }
            setState(index, 1, 0);
         }
      }
      else if (getType(index) == 500) {
         // Type 500's attack box uses the box offsets and body size rather than getOffsetX,
         // getOffsetY, getWidth and getHeight.
         int boxLeft = getX(index) + getBoxOffsetX(index);
         int boxTop = getY(index) + getBoxOffsetY(index);
         int boxWidth = getBodyWidth(index);
         int boxHeight = getBodyHeight(index);

         // Once its health is gone, counter runs the end sequence. State 12 is forced, and every
         // second tick up to 30 a type 501 spawns up to 39 pixels from its position. At 30 loading
         // starts, GameCanvas goes to state 0, MenuScreen to its menu state, and the sprite is
         // removed.
         if (getCounter(index) > 0) {
            if (getAction(index) != 12) {
               setState(index, 12, 0);
            }
            setCounter(index, getCounter(index) + 1);
            if ((getCounter(index) % 2) == 0 && (getCounter(index) <= 30)) {
               GameCanvas.spriteList.spawn(getX(index) + (random.nextInt() % 40),  getY(index) + (random.nextInt() % 40), (short)501, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)2);
            }
            if (getCounter(index) == 30) {
               GameCanvas.loading = true;
               GameCanvas.state = 0;
               MenuScreen.state = MenuScreen.STATE_MENU;
               kill(index, true);
            }
         }
         // Above a third of full health it turns back from the ceiling in action 0 and from the
         // floor in action 2, and turns away from full-height walls. At a third or below it falls
         // 4 pixels per tick when unsupported and still turns at walls.
         if (getHealth(index) > GameUtil.getShortCell(getLevel(index), 2)/3) {
            if ((blockedTopLeft(index) || blockedTopRight(index)) && (getAction(index) == 0)) {
               setState(index, 1, 0);
            }
            if ((this.blockedBottomLeft(index) || blockedBottomRight(index)) && (getAction(index) == 2)) {
               setState(index, 1, 0);
            }
            if (blockedTopLeft(index) && blockedBottomLeft(index)) {
               setFacingLeft(index, false);
            }
            if (blockedTopRight(index) && blockedBottomRight(index)) {
               setFacingLeft(index, true);
            }
         }
         else {
            if (!this.blockedBottomLeft(index) && !blockedBottomRight(index)) {
               this.moveTo(index, getX(index), getY(index) + 4);
            }

            if (blockedTopLeft(index) && blockedBottomLeft(index)) {
               setFacingLeft(index, false);
            }
            if (blockedTopRight(index) && blockedBottomRight(index)) {
               setFacingLeft(index, true);
            }
         }

         // Each attack action fires once for each stretch with a visible body, latched by phase.
         // Action 4 sends five type 501s from the box's bottom centre with the eighth spawn
         // argument running 0 to 4. Action 5 sends one near the box's top-left corner, action 10
         // two at that corner, and action 15 two ahead of the side it faces.
         if (getAction(index) == 4) {
            if (boxWidth != 0) {
               if (getPhase(index) == 0) {
                  for (int i = 0; i < 5; i++) {
                     GameCanvas.spriteList.spawn(boxLeft + boxWidth/2, boxTop + boxHeight, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)i, (byte)0, (byte)4);
                  }
                  setPhase(index, 1);
               }
            }
            else {
               setPhase(index, 0);
            }
         }
         else if (getAction(index) == 5) {
            if (boxWidth != 0) {
               if (getPhase(index) == 0) {
                  GameCanvas.spriteList.spawn(boxLeft + 5, boxTop, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)3);
                  setPhase(index, 1);
               }
            }
            else {
               setPhase(index, 0);
            }
         }
         else if (getAction(index) == 10) {
            if (boxWidth != 0) {
               if (getPhase(index) == 0) {
                  GameCanvas.spriteList.spawn(boxLeft, boxTop, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)0);
                  GameCanvas.spriteList.spawn(boxLeft, boxTop, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)7);
                  setPhase(index, 1);
               }
            }
            else {
               setPhase(index, 0);
            }
         }
         else if (getAction(index) == 15) {
            if (boxWidth != 0) {
               if (getPhase(index) == 0) {
                  if (isFacingLeft(index)) {
                     GameCanvas.spriteList.spawn(boxLeft - 10, boxTop, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)1);
                     GameCanvas.spriteList.spawn(boxLeft - 15, boxTop + 3, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)5);
                  }
                  else {
                     GameCanvas.spriteList.spawn(boxLeft + 20, boxTop, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)1);
                     GameCanvas.spriteList.spawn(boxLeft + 20, boxTop + 3, (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)5);
                  }
                  setPhase(index, 1);
               }
            }
            else {
               setPhase(index, 0);
            }
         }
         // GameUtil.getHitDamage gives the damage taken this update, and 0 when not hit. Timer
         // latches at 1 so one contact deals damage once. The hit is not raised at random as it is
         // for other types.
         short hitDamage = GameUtil.getHitDamage(this, index);
         if ((hitDamage > 0)
            && (getTimer(index) == 0)) {
            setTimer(index, 1);
            // Cooldown 1 starts the health bar in paintEffects.
            setCooldown(index, 1);
            setHealth(index, getHealth(index) - hitDamage);
            // At zero health the end sequence starts only once: counter 1 and escapeTimer 1. Later
            // hits do not restart it.
            if (getHealth(index) <= 0) {
               if (getCounter(index) == 0) {
                  setCounter(index, 1);
                  GameCanvas.gameScreen.escapeTimer = 1;
               }
            }
            // Unless the carried sprite is a 307, each hit shows a type 112 20 pixels above the
            // contact point. Facing right, x is the larger of the attacker's box left and its own
            // left: 100 and 90 give 100. Facing left, x is the smaller of the two right edges. y
            // comes from the hero, or for a carried attacker from the lower of the two tops or the
            // higher of the two bottoms.
            if ((GameCanvas.gameScreen.carriedSprite == -1)
                  || ((GameCanvas.gameScreen.carriedSprite != -1) && (GameCanvas.spriteList.getType(GameCanvas.gameScreen.carriedSprite) != 307))) {
               int posX = 0;
               int posY = 0;
               if (!isFacingLeft(index)) {
                  if (GameCanvas.gameScreen.carriedSprite == -1) {
                     if (GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0) > this.getX(index) + getOffsetX(index)) {
                        posX = GameCanvas.gameScreen.getX(0)  + GameCanvas.gameScreen.getBoxOffsetX(0);
                     }
                     else {
                        posX = this.getX(index)  + getOffsetX(index);
                     }
                     posY = GameCanvas.gameScreen.getY(0);
                  }
                  else {
                     if (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite) > this.getX(index) + getOffsetX(index)) {
                        posX = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)  + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite);
                     }
                     else {
                        posX = this.getX(index)  + getOffsetX(index);
                     }
                     if (GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite) > this.getY(index) + getOffsetY(index)) {
                         posY = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)  + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite);
                     }
                     else {
                         posY = this.getY(index)  + getOffsetY(index);
                     }
                  }
               }
               else {
                  if (isFacingLeft(index)) {
                     if (GameCanvas.gameScreen.carriedSprite == -1) {
                        if (GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0) + GameCanvas.gameScreen.getBodyWidth(0) < this.getX(index) + getOffsetX(index) + getWidth(index)) {
                           posX = GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0) + GameCanvas.gameScreen.getBodyWidth(0);
                        }
                        else {
                           posX = this.getX(index)  + getOffsetX(index) + getWidth(index);
                        }
                        posY = GameCanvas.gameScreen.getY(0);
                     }
                     else {
                        if (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyWidth(GameCanvas.gameScreen.carriedSprite) < this.getX(index) + getOffsetX(index) + getWidth(index)) {
                           posX = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyWidth(GameCanvas.gameScreen.carriedSprite);
                        }
                        else {
                           posX = this.getX(index)  + getOffsetX(index) + getWidth(index);
                        }
                        if (GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyHeight(GameCanvas.gameScreen.carriedSprite) < this.getY(index) + getOffsetY(index) + getHeight(index)) {
                            posY = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)  + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyHeight(GameCanvas.gameScreen.carriedSprite);
                        }
                        else {
                            posY = this.getY(index)  + getOffsetY(index) + getHeight(index);
                        }
                     }
                  }
               }
               if (GameCanvas.gameScreen.isFacingLeft(0)) {
                  GameCanvas.effectList.spawn(posX, posY - 20, (short)112, (byte)0, (byte)0, GameCanvas.gameScreen.isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
               }
               else {
                  GameCanvas.effectList.spawn(posX, posY - 20, (short)112, (byte)0, (byte)0, GameCanvas.gameScreen.isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
               }
            }
         }
         else if (hitDamage == 0) {
            setTimer(index, 0);
         }
         // canAttack deals 30 only once. Phase shares this latch with the attack actions above,
         // which clear it when the body width returns to 0.
         if (GameUtil.canAttack(this, index)) {
            if (getPhase(index) == 0) {
               setPhase(index, 1);
               GameCanvas.gameScreen.damageHero(30);
            }
         }
         commitFrame(index);
         return;
      }
      else if (getType(index) == 501) {
         // Type 501 in action 4 counts ticks in timer. The first four ticks move it back against
         // its x speed and 3 pixels down. Ticks 5 to 14 move it by param: 0 keeps level, 1 rises
         // and 3 sinks 8 pixels through tick 9, and 2 and 4 rise 8 throughout.
         if (getAction(index) == 4) {
            setTimer(index, getTimer(index) + 1);
            if (getTimer(index) < 5) {
               this.moveTo(index, getX(index) - this.getSpeedX(index), getY(index) + 3);
            }
            else if (getTimer(index) < 15) {
               if (getParam(index) == 0) {
                  this.moveTo(index, getX(index) - this.getSpeedX(index), getY(index));
               }
               else if ((getParam(index) == 1) && (getTimer(index) < 10)) {
                  this.moveTo(index, getX(index) - this.getSpeedX(index), getY(index) - 8);
               }
               else if ((getParam(index) == 3) && (getTimer(index) < 10)) {
                  this.moveTo(index, getX(index) - this.getSpeedX(index), getY(index) + 8);
               }
               else if (getParam(index) == 2) {
                  this.moveTo(index, getX(index) - this.getSpeedX(index), getY(index) - 8);
               }
               else if (getParam(index) == 4) {
                  this.moveTo(index, getX(index) - this.getSpeedX(index), getY(index) - 8);
               }
            }
         }
         // In action 3 it spawns one more type 501 at its own position when phase reaches 10.
         if (getAction(index) == 3) {
            setPhase(index, getPhase(index) + 1);
            if (getPhase(index) == 10) {
               GameCanvas.spriteList.spawn(getX(index), getY(index), (short)501, (byte)0, (byte)0, isFacingLeft(index), "", (byte)0, (byte)0, (byte)0);
            }
         }
         // Contact in actions 4 to 7 deals 30, 20, 40 or 15. Action 4 then switches to state 2 and
         // the others are removed. A ceiling corner likewise sends action 4 to state 2 and removes
         // a sprite in any other action.
         if ((getAction(index) > 3) && GameUtil.isInAttackRange(this, index)) {
            if (getAction(index) == 4) {
               GameCanvas.gameScreen.damageHero(30);
               setState(index, 2, 0);
            }
            else if (getAction(index) == 5) {
               GameCanvas.gameScreen.damageHero(20);
               kill(index, true);
            }
            else if (getAction(index) == 6) {
               GameCanvas.gameScreen.damageHero(40);
               kill(index, true);
            }
            else if (getAction(index) == 7) {
               GameCanvas.gameScreen.damageHero(15);
               kill(index, true);
            }
         }
         if ((this.blockedTopLeft(index)) || (blockedTopRight(index))) {
            if (getAction(index) == 4) {
               setState(index, 2, 0);
            }
            else {
               kill(index, true);
            }
         }
         commitFrame(index);
         return;
      }

      // Types 420 to 499 and 501 that reach this point are committed here and skip the hit code.
      if (((getType(index) >= 420) && (getType(index) < 500)) || (getType(index) == 501)) {
         commitFrame(index);
         return;
      }
      // Every other type except 113 reaches the shared hit, contact and wall code; types 300 and
      // below pass straight to commitFrame.
      if ((getType(index) != 113) && ((getType(index) < 420) || (getType(index) >= 500))) {
         if (getType(index) > 300) {
            short hitDamage = GameUtil.getHitDamage(this, index);
            // A 402 in action 3 is immune to hits.
            if ((getType(index) == 402) && (getAction(index) == 3)) {
               hitDamage = 0;
            }
            // Damage applies to types 301 to 399 unless carried, to 401 to 419, and to 500, and
            // only once per contact because of the timer latch.
            if (((((getType(index) > 300) && (getType(index) < 400)) && (GameCanvas.gameScreen.carriedSprite != index))
                  || ((getType(index) > 400) && (getType(index) < 420))
                  || (getType(index) == 500))
                  && (hitDamage > 0) && (getTimer(index) == 0)) {
               setTimer(index, 1);
               int hit = 1;
               int damage = hitDamage;
               if (hit == 1) {
                  setCooldown(index, 1);
                  // A 401 in action 2, a 303 outside action 4 and a 304 outside actions 3 and 5
                  // still latch and show the bar but lose no health.
                  if (((getType(index) == 401) && (getAction(index) == 2))
                        || ((getType(index) == 303) && (getAction(index) != 4))
                        || ((getType(index) == 304) && (getAction(index) != 5) && (getAction(index) != 3))) {
                     damage = 0;
                  }
                  if (damage > 0) {
                     int digitType = 110;
                     int digitSpacing = 9;
                     // occasional bonus damage, shown with the larger digit set
                     if (random.nextInt() % 10 == 0) {
                        digitType = 111;
                        digitSpacing = 19;
                        damage += Math.abs(random.nextInt()) % damage;
                     }
                     setHealth(index, getHealth(index) - damage);
                     // One digit effect is spawned for each decimal digit of the damage, and the
                     // digit's value is the last spawn argument.
                     for (int i = 0; i < String.valueOf(damage).length(); i++) {
                        GameCanvas.effectList.spawn(getX(index) + i * digitSpacing, getY(index) + getOffsetY(index), (short)digitType, (byte)0, (byte)0, false, "",
                              (byte)0, (byte)0,
                              (byte)Integer.parseInt(String.valueOf(damage).substring(i, i + 1)));
                     }
                  }
               }
               // Types 301 to 399 weaken below a quarter of full health, so a full health of 200
               // weakens below 50. A 307 not yet in action 15 or 16 goes to 16 while airborne or
               // 15 when grounded, and a 301 or 305 goes to 7. Weakening spawns a type 52 at
               // mid-height and a type 101 above the box, both with this sprite's index as text.
               if ((getType(index) > 300) && (getType(index) < 400) && (getHealth(index) < GameUtil.getShortCell(getLevel(index), 2) / 4)) {
                  boolean weakened = false;
                  if ((getType(index) != 301) && (getType(index) != 305)) {
                     if ((getType(index) == 307) && (getAction(index) != 15) && (getAction(index) != 16)) {
                        if ((!blockedBottomLeft(index) && !blockedBottomRight(index)) || (getAction(index) == 15)) {
                           if (!blockedBottomLeft(index) && !blockedBottomRight(index) && (getAction(index) != 16)) {
                              setState(index, 16, 0);
                           }
                        }
                        else {
                           setState(index, 15, 0);
                        }
                        weakened = true;
                     }
                  }
                  else if (getAction(index) != 7) {
                     setState(index, 7, 0);
                     weakened = true;
                  }
                  if (weakened) {
                     if (GameUtil.midiPrefix.equals("jx") && (GameCanvas.gameScreen.teacherStep == 6) && !GameCanvas.stageScreen.textShown) {
                        GameCanvas.stageScreen.script.addScriptByName("teacher6");
                     }
                     GameCanvas.effectList.spawn(getX(index), getY(index) + getOffsetY(index) + getHeight(index) / 2, (short)52, (byte)0, (byte)0, false,
                           String.valueOf(index), (byte)0, (byte)0, (byte)0);
                     GameCanvas.effectList.spawn(getX(index), getY(index) + getOffsetY(index), (short)101, (byte)0, (byte)0, false, String.valueOf(index),
                           (byte)0, (byte)0, (byte)0);
                  }
               }
               // At zero health a 407 switches to state 5 and returns, leaving updateMonster to
               // record and remove it. Other types are removed here and leave a type 102, and
               // types 401 to 419 also drop a type 50 one time in five (a roll below 20 out of 0
               // to 99).
               if (getHealth(index) <= 0) {
                  if ((getType(index) == 407) && (getAction(index) != 5)) {
                     setState(index, 5, 0);
                  }
                  if ((getType(index) == 407) && (getAction(index) == 5)) {
                     return;
                  }
                  if (getType(index) != 407) {
                     kill(index, true);
                  }
                  if ((getType(index) > 400) && (getType(index) < 420) && (getRandomUpTo(100) < 20)) {
                     GameCanvas.spriteList.spawn(getX(index), getY(index), (short)50, (byte)0, (byte)0, false, "", (byte)0, (byte)0,
                           (byte)0);
                  }
                  GameCanvas.effectList.spawn(getX(index), getY(index), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0,
                        (byte)0);
                  // Bosses 306, 304 and 303 mark their stage record rows 7, 11 and 3 as taken. collectedCount
                  // is counted only once per row. They leave that row's value as a rising type
                  // 116.
                  if (getType(index) == 306) {
                     if (GameCanvas.gameScreen.stageRecords[7][2] == 0) {
                        GameCanvas.gameScreen.stageRecords[7][2] = 1;
                        GameCanvas.gameScreen.collectedCount++;
                     }
                     GameCanvas.spriteList.spawn(getX(index), getY(index) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0,
                           GameCanvas.gameScreen.stageRecords[7][1]);
                     kill(index, true);
                     GameCanvas.gameScreen.escapeTimer = 1;
                  }
                  else if (getType(index) == 304) {
                     if (GameCanvas.gameScreen.stageRecords[11][2] == 0) {
                        GameCanvas.gameScreen.stageRecords[11][2] = 1;
                        GameCanvas.gameScreen.collectedCount++;
                     }
                     GameCanvas.spriteList.spawn(getX(index), getY(index) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0,
                           GameCanvas.gameScreen.stageRecords[11][1]);
                     kill(index, true);
                     GameCanvas.gameScreen.escapeTimer = 1;
                  }
                  else if (getType(index) == 303) {
                     if (GameCanvas.gameScreen.stageRecords[3][2] == 0) {
                        GameCanvas.gameScreen.stageRecords[3][2] = 1;
                        GameCanvas.gameScreen.collectedCount++;
                     }
                     GameCanvas.spriteList.spawn(getX(index), getY(index) - 5, (short)116, (byte)0, (byte)0, false, "", (byte)0, (byte)0,
                           GameCanvas.gameScreen.stageRecords[3][1]);
                     kill(index, true);
                     GameCanvas.gameScreen.escapeTimer = 1;
                  }
                  else if ((getType(index) > 300) && (getType(index) < 420)) {
                     if (GameUtil.midiPrefix.equals("jx") && (getType(index) == 301)) {
                        GameCanvas.stageScreen.script.addScriptByName("teacher20");
                     }
                     // Other types from 301 to 419 store a respawn record in the first free
                     // slotTable row, in the same layout as type 407 uses in updateMonster.
                     for (int i = 0; i < GameCanvas.gameScreen.slotTable.length; i++) {
                        if (GameCanvas.gameScreen.slotTable[i][0] == -1) {
                           GameCanvas.gameScreen.slotTable[i][0] = getType(index);
                           GameCanvas.gameScreen.slotTable[i][1] = (short)getIndex(index);
                           GameCanvas.gameScreen.slotTable[i][2] = getHomeX(index);
                           GameCanvas.gameScreen.slotTable[i][3] = getHomeY(index);
                           GameCanvas.gameScreen.slotTable[i][4] = 0;
                           if (getLayer() == 0) {
                              GameCanvas.gameScreen.slotTable[i][5] = 0;
                              break;
                           }
                           GameCanvas.gameScreen.slotTable[i][5] = 1;
                           break;
                        }
                     }
                  }
               }
               // After any hit, every type except 303, 304, 306 and 500 turns to face the hero's
               // own x.
               if ((getType(index) != 303) && (getType(index) != 304) && (getType(index) != 306) && (getType(index) != 500)) {
                  if (getX(index) < GameCanvas.gameScreen.getX(0)) {
                     setFacingLeft(index, false);
                  }
                  else {
                     setFacingLeft(index, true);
                  }
               }
               // The type 112 effect is placed by the same rules as for type 500.
               if ((GameCanvas.gameScreen.carriedSprite == -1)
                     || ((GameCanvas.gameScreen.carriedSprite != -1) && (GameCanvas.spriteList.getType(GameCanvas.gameScreen.carriedSprite) != 307))) {
                  int posX = 0;
                  int posY = 0;
                  if (!isFacingLeft(index)) {
                     if (GameCanvas.gameScreen.carriedSprite == -1) {
                        if (GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0) > getX(index) + getOffsetX(index)) {
                           posX = GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0);
                        }
                        else {
                           posX = getX(index) + getOffsetX(index);
                        }
                        posY = GameCanvas.gameScreen.getY(0);
                     }
                     else {
                        if (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite) > getX(index) + getOffsetX(index)) {
                           posX = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite);
                        }
                        else {
                           posX = getX(index) + getOffsetX(index);
                        }
                        if (GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite) > getY(index) + getOffsetY(index)) {
                           posY = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite);
                        }
                        else {
                           posY = getY(index) + getOffsetY(index);
                        }
                     }
                  }
                  else if (isFacingLeft(index)) {
                     if (GameCanvas.gameScreen.carriedSprite == -1) {
                        if (GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0) + GameCanvas.gameScreen.getBodyWidth(0) < getX(index) + getOffsetX(index) + getWidth(index)) {
                           posX = GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBoxOffsetX(0) + GameCanvas.gameScreen.getBodyWidth(0);
                        }
                        else {
                           posX = getX(index) + getOffsetX(index) + getWidth(index);
                        }
                        posY = GameCanvas.gameScreen.getY(0);
                     }
                     else {
                        if (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyWidth(GameCanvas.gameScreen.carriedSprite) < getX(index) + getOffsetX(index) + getWidth(index)) {
                           posX = GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetX(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyWidth(GameCanvas.gameScreen.carriedSprite);
                        }
                        else {
                           posX = getX(index) + getOffsetX(index) + getWidth(index);
                        }
                        if (GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyHeight(GameCanvas.gameScreen.carriedSprite) < getY(index) + getOffsetY(index) + getHeight(index)) {
                           posY = GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBoxOffsetY(GameCanvas.gameScreen.carriedSprite) + GameCanvas.spriteList.getBodyHeight(GameCanvas.gameScreen.carriedSprite);
                        }
                        else {
                           posY = getY(index) + getOffsetY(index) + getHeight(index);
                        }
                     }
                  }
                  if (GameCanvas.gameScreen.isFacingLeft(0)) {
                     GameCanvas.effectList.spawn(posX, posY - 20, (short)112, (byte)0, (byte)0, GameCanvas.gameScreen.isFacingLeft(0), "", (byte)0, (byte)0,
                           (byte)0);
                  }
                  else {
                     GameCanvas.effectList.spawn(posX, posY - 20, (short)112, (byte)0, (byte)0, GameCanvas.gameScreen.isFacingLeft(0), "", (byte)0, (byte)0,
                           (byte)0);
                  }
               }
            }
            else if (hitDamage == 0) {
               setTimer(index, 0);
            }
            // Contact damage from step is dealt once per touch. Phase -1 latches it, and it goes
            // back to 0 only when canAttack stops holding.
            if (GameUtil.canAttack(this, index) && (getPhase(index) == 0)) {
               GameCanvas.gameScreen.damageHero(getStep(index));
               setPhase(index, -1);
            }
            else if (!GameUtil.canAttack(this, index) && (getPhase(index) == -1)) {
               setPhase(index, 0);
            }
            // Types below 420 other than 305 to 307, 405 to 408 and 411 turn at ledges and walls.
            // Standing on the left corner with the left side clear, a missing floor or a wall at
            // the right corner turns the sprite left and undoes any rightward step. A missing
            // floor or a wall at the left corner turns it right and undoes any leftward step. A
            // carried sprite from 301 to 399 keeps its facing.
            if ((getType(index) != 405) && (getType(index) != 407) && (getType(index) != 406) && (getType(index) != 411)
                  && (getType(index) != 408) && (getType(index) != 305) && (getType(index) != 307) && (getType(index) != 306)
                  && (getType(index) < 420)) {
               if (blockedBottomLeft(index) && !blockedTopLeft(index) && !blockedLowerLeft(index)) {
                  if (!blockedBottomRight(index) || blockedTopRight(index) || blockedLowerRight(index)) {
                     if (((getType(index) < 300) || (getType(index) > 400)
                           || ((getType(index) > 300) && (getType(index) < 400) && (index != GameCanvas.gameScreen.carriedSprite)))
                           && !isFacingLeft(index)) {
                        setFacingLeft(index, true);
                     }
                     if (getSpeedX(index) > 0) {
                        this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     }
                  }
               }
               else {
                  if (((getType(index) < 300) || (getType(index) > 400)
                        || ((getType(index) > 300) && (getType(index) < 400) && (index != GameCanvas.gameScreen.carriedSprite)))
                        && isFacingLeft(index)) {
                     setFacingLeft(index, false);
                  }
                  if (getSpeedX(index) < 0) {
                     this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                  }
               }
            }
            else if (getType(index) == 405) {
               // Type 405, and 407 and 411 below, turn right when facing left with a left corner
               // blocked, and turn left when facing right with a right corner blocked. Type 406
               // has no wall rule here.
               if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || !isFacingLeft(index)) {
                  if ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)) {
                     setFacingLeft(index, true);
                  }
               }
               else {
                  setFacingLeft(index, false);
               }
            }
            else if (getType(index) != 406) {
               if (getType(index) == 407) {
                  if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || !isFacingLeft(index)) {
                     if ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)) {
                        setFacingLeft(index, true);
                     }
                  }
                  else {
                     setFacingLeft(index, false);
                  }
               }
               else if (getType(index) == 411) {
                  if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || !isFacingLeft(index)) {
                     if ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)) {
                        setFacingLeft(index, true);
                     }
                  }
                  else {
                     setFacingLeft(index, false);
                  }
               }
               else if (getType(index) == 408) {
                  // Type 408 reverses vertically when rising with both top corners blocked or
                  // above home - 100, setting count to 2 through 9 pending reversals. It also
                  // reverses when falling with both bottom corners blocked or below home + 100,
                  // setting count to -1 or -2. Either way the last vertical step is undone. A
                  // full-height wall on the side it moves toward undoes the sideways step and
                  // flips its facing.
                  if ((blockedTopLeft(index) && blockedTopRight(index) && (getSpeedY(index) < 0))
                        || ((getY(index) < getHomeY(index) - 100) && (getSpeedY(index) < 0))
                        || (blockedBottomLeft(index) && blockedBottomRight(index) && (getSpeedY(index) > 0))
                        || ((getY(index) > getHomeY(index) + 100) && (getSpeedY(index) > 0))) {
                     if ((blockedTopLeft(index) && blockedTopRight(index) && (getSpeedY(index) < 0))
                           || ((getY(index) < getHomeY(index) - 100) && (getSpeedY(index) < 0))) {
                        setCount(index, Math.abs(random.nextInt()) % 8 + 2);
                     }
                     else {
                        setCount(index, -Math.abs(random.nextInt()) % 2 - 1);
                     }
                     this.moveTo(index, getX(index), getY(index) - getSpeedY(index));
                  }
                  if ((blockedTopLeft(index) && blockedBottomLeft(index) && ((getSpeedX(index) < 0) || isFacingLeft(index)))
                        || (blockedTopRight(index) && blockedBottomRight(index) && ((getSpeedX(index) > 0) || !isFacingLeft(index)))) {
                     this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     setFacingLeft(index, !isFacingLeft(index));
                  }
               }
               else if (getType(index) == 305) {
                  // Type 305 turns using look-ahead probes. A wall on the left (top-left or
                  // lower-left), or an unsupported left corner over tile value 0, turns it right.
                  // With the left side clear and supported, a wall on the right or an unsupported
                  // right corner over tile value 0 turns it left; otherwise it keeps going. The
                  // carried one keeps its facing, but its step is still undone.
                  sideCheck: {
                     leftSide: {
                        if (!blockedTopLeft(index) && !blockedLowerLeft(index)) {
                           if (!blockedBottomLeft(index)) {
                              if (Arena.getTile(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index) + getHeight(index)) == 0) {
                                 break leftSide;
                              }
                           }
                           if (!blockedTopRight(index) && !blockedLowerRight(index)) {
                              if (blockedBottomRight(index)) {
                                 break sideCheck;
                              }
                              if (Arena.getTile(getX(index) + getOffsetX(index) + getWidth(index), getY(index) + getOffsetY(index) + getHeight(index))
                                    != 0) {
                                 break sideCheck;
                              }
                           }
                           if ((index != GameCanvas.gameScreen.carriedSprite) && !isFacingLeft(index)) {
                              setFacingLeft(index, true);
                           }
                           if (getSpeedX(index) > 0) {
                              this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                           }
                           break sideCheck;
                        }
                     }
                     if ((index != GameCanvas.gameScreen.carriedSprite) && isFacingLeft(index)) {
                        setFacingLeft(index, false);
                     }
                     if (getSpeedX(index) < 0) {
                        this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     }
                  }
                  if (index == GameCanvas.gameScreen.carriedSprite) {
                     // snap the carried sprite to the 16 pixel tile grid
                     if (getAction(index) == 5) {
                        if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || blockedBottomRight(index) || !isFacingLeft(index)) {
                           if ((blockedBottomRight(index) || blockedTopRight(index)) && !blockedBottomLeft(index) && !isFacingLeft(index)) {
                              // Against a right wall its right edge goes one pixel left of the
                              // tile boundary, so a right edge at 70 moves to 63. Against a left
                              // wall its left edge goes one pixel past the next boundary, so 35
                              // moves to 49.
                              this.moveTo(index, (getX(index) + getOffsetX(index) + getWidth(index)) / 16 * 16 - 1 - getWidth(index) - getOffsetX(index),
                                    getY(index));
                           }
                        }
                        else {
                           this.moveTo(index, ((getX(index) + getOffsetX(index)) / 16 + 1) * 16 + 1 - getOffsetX(index), getY(index));
                        }
                        if ((blockedBottomLeft(index) || blockedBottomRight(index)) && !blockedTopLeft(index) && !blockedTopRight(index)) {
                           // On a floor with a clear ceiling the bottom edge snaps to one pixel
                           // above its tile boundary: a bottom at 70 becomes 63.
                           this.moveTo(index, getX(index), (getY(index) + getOffsetY(index) + getHeight(index)) / 16 * 16 - 1 - getHeight(index) - getOffsetY(index));
                        }
                     }
                     if ((getAction(index) == 4) || (getAction(index) == 6) || (getAction(index) == 8)) {
                        if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || blockedBottomRight(index) || !isFacingLeft(index)) {
                           if ((blockedBottomRight(index) || blockedTopRight(index)) && !blockedBottomLeft(index) && !isFacingLeft(index)) {
                              this.moveTo(index, (getX(index) + getOffsetX(index) + getWidth(index)) / 16 * 16 - 1 - getWidth(index) - getOffsetX(index),
                                    getY(index));
                           }
                        }
                        else {
                           this.moveTo(index, ((getX(index) + getOffsetX(index)) / 16 + 1) * 16 + 1 - getOffsetX(index), getY(index));
                        }
                        if ((blockedBottomLeft(index) || blockedBottomRight(index)) && !blockedTopLeft(index) && !blockedTopRight(index)) {
                           this.moveTo(index, getX(index), (getY(index) + getOffsetY(index) + getHeight(index)) / 16 * 16 - 1 - getHeight(index) - getOffsetY(index));
                        }
                     }
                     // In action 9 the vertical step is undone on touching a ceiling, and in
                     // action 10 on touching a floor.
                     if (getAction(index) == 9) {
                        if ((blockedTopLeft(index) || blockedTopRight(index)) && !blockedBottomLeft(index) && !blockedBottomRight(index)) {
                           this.moveTo(index, getX(index), getY(index) - getSpeedY(index));
                        }
                     }
                     else if ((getAction(index) == 10) && (blockedBottomLeft(index) || blockedBottomRight(index)) && !blockedTopLeft(index) && !blockedTopRight(index)) {
                        this.moveTo(index, getX(index), getY(index) - getSpeedY(index));
                     }
                     if ((getAction(index) == 9) || (getAction(index) == 10)) {
                        if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || !isFacingLeft(index)) {
                           if ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)) {
                              this.moveTo(index, (getX(index) + getOffsetX(index) + getWidth(index)) / 16 * 16 - 1 - getWidth(index) - getOffsetX(index),
                                    getY(index));
                           }
                        }
                        else {
                           this.moveTo(index, ((getX(index) + getOffsetX(index)) / 16 + 1) * 16 + 1 - getOffsetX(index), getY(index));
                        }
                     }
                     // If either top corner lies in tile value 0, the top edge is pushed down to
                     // the next tile boundary: a top at 35 moves to 48.
                     if ((Arena.getTile(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index)) == 0)
                           || (Arena.getTile(getX(index) + getOffsetX(index) + getWidth(index), getY(index) + getOffsetY(index)) == 0)) {
                        this.moveTo(index, getX(index), ((getY(index) + getOffsetY(index)) / 16 + 1) * 16 - getOffsetY(index));
                     }
                  }
                  else if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
                     // A free 305 falls 2 pixels per tick unless both of its top corners lie in
                     // tile value 2.
                     if (Arena.getTile(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index)) == 2) {
                        if (Arena.getTile(getX(index) + getOffsetX(index) + getWidth(index), getY(index) + getOffsetY(index)) != 2) {
                           this.moveTo(index, getX(index), getY(index) + 2);
                        }
                     }
                     else {
                        this.moveTo(index, getX(index), getY(index) + 2);
                     }
                  }
               }
               else if (getType(index) == 307) {
                  // Type 307 in action 2 turns at edges and walls, and switches to state 3 once
                  // both bottom corners are clear. In action 3 it turns at walls, and if it turned
                  // with both top corners blocked it snaps down below the ceiling tile.
                  if (getAction(index) == 2) {
                     if ((blockedBottomLeft(index) && !blockedTopLeft(index)) || !blockedBottomRight(index) || !isFacingLeft(index)) {
                        if ((!blockedBottomRight(index) || blockedTopRight(index)) && blockedBottomLeft(index) && !isFacingLeft(index)) {
                           setFacingLeft(index, true);
                        }
                     }
                     else {
                        setFacingLeft(index, false);
                     }
                     if (!blockedBottomLeft(index) && !blockedBottomRight(index)) {
                        setState(index, 3, 0);
                     }
                  }
                  else if (getAction(index) == 3) {
                     boolean turned = false;
                     if ((!blockedBottomLeft(index) && !blockedTopLeft(index)) || !isFacingLeft(index)) {
                        if ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)) {
                           setFacingLeft(index, true);
                           turned = true;
                        }
                     }
                     else {
                        setFacingLeft(index, false);
                        turned = true;
                     }
                     if (turned && blockedTopLeft(index) && blockedTopRight(index)) {
                        this.moveTo(index, getX(index), ((getY(index) + getOffsetY(index)) / 16 + 1) * 16 - getOffsetY(index) + 1);
                     }
                  }
                  else if (((getAction(index) == 10) || (getAction(index) == 14)) && blockedTopLeft(index) && blockedTopRight(index)) {
                     this.moveTo(index, getX(index), ((getY(index) + getOffsetY(index)) / 16 + 1) * 16 + 1 - getOffsetY(index));
                  }
                  // While falling it undoes a sideways step into a wall. It lands when a bottom
                  // corner is blocked with the space 8 pixels above that corner clear, entering
                  // state 1, or 8 while carried. While rising into a ceiling its top snaps 2
                  // pixels below the next boundary, so 35 becomes 50.
                  if (getSpeedY(index) > 0) {
                     if ((getSpeedX(index) != 0)
                           && (((blockedBottomLeft(index) || blockedTopLeft(index)) && isFacingLeft(index))
                           || ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)))) {
                        this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     }
                     if ((blockedBottomLeft(index) && !blockedLowerLeft(index)) || (blockedBottomRight(index) && !blockedLowerRight(index))) {
                        if (GameCanvas.gameScreen.carriedSprite != index) {
                           setState(index, 1, 0);
                        }
                        else {
                           setState(index, 8, 0);
                        }
                     }
                  }
                  else if (getSpeedY(index) < 0) {
                     if ((blockedTopLeft(index) && (blockedTopInnerLeft(index) || blockedTopCenter(index)))
                           || (blockedTopRight(index) && (blockedTopInnerRight(index) || blockedTopCenter(index)))) {
                        this.moveTo(index, getX(index), ((getY(index) + getOffsetY(index)) / 16 + 1) * 16 + 2 - getOffsetY(index));
                     }
                     if ((getSpeedX(index) != 0)
                           && (((blockedBottomLeft(index) || blockedTopLeft(index)) && isFacingLeft(index))
                           || ((blockedBottomRight(index) || blockedTopRight(index)) && !isFacingLeft(index)))) {
                        this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     }
                  }
                  // The sideways step is also undone when heading into a wall, or off a corner
                  // whose inner bottom probe is solid while the outer one is clear. In action 10
                  // it is undone when the leading floor corner is blocked. Action 9 with no floor
                  // under either corner becomes state 10.
                  if (((getSpeedX(index) != 0)
                        && ((blockedBottomLeft(index) && !blockedBottomRight(index) && blockedBottomInnerRight(index)) || blockedTopRight(index) || blockedLowerRight(index))
                        && !isFacingLeft(index))
                        || (((blockedBottomRight(index) && !blockedBottomLeft(index) && blockedBottomInnerLeft(index)) || blockedTopLeft(index) || blockedLowerLeft(index))
                        && isFacingLeft(index))
                        || ((getAction(index) == 10)
                        && ((blockedBottomLeft(index) && isFacingLeft(index)) || (blockedBottomRight(index) && !isFacingLeft(index))))) {
                     this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                  }
                  if (!blockedBottomLeft(index) && !blockedBottomRight(index) && (getAction(index) == 9)) {
                     setState(index, 10, 0);
                  }
               }
               else if (getType(index) == 306) {
                  // Type 306 flips at full-height walls in actions 2, 3, 4 and 6. It undoes a
                  // vertical step that puts both bottom corners or both top corners in solid, and
                  // undoes a sideways step into a full-height wall on the side it faces.
                  if ((getAction(index) == 2) || (getAction(index) == 3) || (getAction(index) == 4) || (getAction(index) == 6)) {
                     if (blockedTopLeft(index) && blockedBottomLeft(index) && isFacingLeft(index)) {
                        setFacingLeft(index, false);
                     }
                     else if (blockedTopRight(index) && blockedBottomRight(index) && !isFacingLeft(index)) {
                        setFacingLeft(index, true);
                     }
                  }
                  if (getSpeedY(index) > 0) {
                     if (blockedBottomLeft(index) && blockedBottomRight(index)) {
                        this.moveTo(index, getX(index), getY(index) - getSpeedY(index));
                     }
                     if ((blockedTopLeft(index) && blockedBottomLeft(index) && isFacingLeft(index))
                           || (blockedTopRight(index) && blockedBottomRight(index) && !isFacingLeft(index))) {
                        this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     }
                  }
                  else if (getSpeedY(index) < 0) {
                     if (blockedTopLeft(index) && blockedTopRight(index)) {
                        this.moveTo(index, getX(index), getY(index) - getSpeedY(index));
                     }
                     if ((blockedTopLeft(index) && blockedBottomLeft(index) && isFacingLeft(index))
                           || (blockedTopRight(index) && blockedBottomRight(index) && !isFacingLeft(index))) {
                        this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                     }
                  }
                  else if ((blockedTopLeft(index) && blockedBottomLeft(index) && isFacingLeft(index))
                        || (blockedTopRight(index) && blockedBottomRight(index) && !isFacingLeft(index))) {
                     this.moveTo(index, getX(index) - getSpeedX(index), getY(index));
                  }
               }
            }
            // A 301 that lands in action 13 enters state 9 and is snapped so its bottom sits on
            // the tile boundary: a bottom at 70 becomes 64.
            if ((getType(index) == 301) && (getAction(index) == 13) && (blockedBottomLeft(index) || blockedBottomRight(index))) {
               setState(index, 9, 0);
               this.moveTo(index, getX(index), (getY(index) + getOffsetY(index) + getHeight(index)) / 16 * 16 - getHeight(index) - getOffsetY(index));
            }
         }
         // The carried 305 does not call commitFrame here.
         if ((getType(index) != 305) || (index != GameCanvas.gameScreen.carriedSprite)) {
            commitFrame(index);
         }
         return;
      }
      commitFrame(index);
   }

   /**
    * Returns a value from 0 to bound - 1. The signed remainder of nextInt() lies between -(bound -
    * 1) and bound - 1, and taking its absolute value folds it into range with each value about
    * equally likely. A bound of 0 throws ArithmeticException.
    */
   private int getRandomUpTo(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * Probe 1, the top-left corner of the box. For type 305 every probe is taken one speed step
    * ahead, at x + speedX and y + speedY, so it tests where the sprite is about to be.
    */
   public boolean blockedTopLeft(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getSpeedX(index), getY(index) + getOffsetY(index) + getSpeedY(index), index, 1);
      }
      return isSolidAt(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index), index, 1);
   }

   /**
    * Probe 2, the bottom-left corner. Probes 2 and 4 are the only ones for which isSolidAt can
    * treat tile value 3 as solid.
    */
   public boolean blockedBottomLeft(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getSpeedX(index), getY(index) + getOffsetY(index) + getHeight(index) + getSpeedY(index), index, 2);
      }
      return isSolidAt(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index) + getHeight(index), index, 2);
   }

   /**
    * Probe 3, the top-right corner.
    */
   public boolean blockedTopRight(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) + getSpeedX(index), getY(index) + getOffsetY(index) + getSpeedY(index), index, 3);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index), getY(index) + getOffsetY(index), index, 3);
   }

   /**
    * Probe 4, the bottom-right corner.
    */
   public boolean blockedBottomRight(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) + getSpeedX(index), getY(index) + getOffsetY(index) + getHeight(index) + getSpeedY(index), index, 4);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index), getY(index) + getOffsetY(index) + getHeight(index), index, 4);
   }

   /**
    * Probe 5, 8 pixels above the bottom-left corner; callers pair it with the bottom corner to
    * tell a wall from plain floor.
    */
   public boolean blockedLowerLeft(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getSpeedX(index), getY(index) + getOffsetY(index) + getHeight(index) + getSpeedY(index) - 8, index, 5);
      }
      return isSolidAt(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index) + getHeight(index) - 8, index, 5);
   }

   /**
    * Probe 6, 8 pixels above the bottom-right corner.
    */
   public boolean blockedLowerRight(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) + getSpeedX(index), getY(index) + getOffsetY(index) + getHeight(index) + getSpeedY(index) - 8, index, 6);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index), getY(index) + getOffsetY(index) + getHeight(index) - 8, index, 6);
   }

   /**
    * Probes 7 to 9 test the top edge 8 pixels in from the left, 8 pixels in from the right, and at
    * its centre.
    */
   public boolean blockedTopInnerLeft(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + 8 + getSpeedX(index), getY(index) + getOffsetY(index) + getSpeedY(index), index, 7);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + 8, getY(index) + getOffsetY(index), index, 7);
   }

   public boolean blockedTopInnerRight(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) - 8 + getSpeedX(index), getY(index) + getOffsetY(index) + getSpeedY(index), index, 8);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) - 8, getY(index) + getOffsetY(index), index, 8);
   }

   public boolean blockedTopCenter(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) / 2 + getSpeedX(index), getY(index) + getOffsetY(index) + getSpeedY(index), index, 9);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) / 2, getY(index) + getOffsetY(index), index, 9);
   }

   /**
    * Both inner bottom probes, 8 pixels in from each side, pass probe number 10, which isSolidAt
    * gives no special handling.
    */
   public boolean blockedBottomInnerLeft(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + 8 + getSpeedX(index), getY(index) + getOffsetY(index) + getHeight(index) + getSpeedY(index), index, 10);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + 8, getY(index) + getOffsetY(index) + getHeight(index), index, 10);
   }

   public boolean blockedBottomInnerRight(int index) {
      if (getType(index) == 305) {
         return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) - 8 + getSpeedX(index), getY(index) + getOffsetY(index) + getHeight(index) + getSpeedY(index), index, 10);
      }
      return isSolidAt(getX(index) + getOffsetX(index) + getWidth(index) - 8, getY(index) + getOffsetY(index) + getHeight(index), index, 10);
   }

   /**
    * Decides whether the point (x, y) is solid for this sprite. Points at or beyond the map edges
    * count as solid, including x or y equal to 0. For type 408 every tile except tile value 2 is
    * solid. For other types tile value 1 is solid, tile value 2 only for type 307, and tile value
    * 3 as described below. An exception is printed and answered as not solid.
    */
   private boolean isSolidAt(int x, int y, int index, int probe) {
      try {
         if (x >= Arena.getMapWidth()) {
            return true;
         }
         if (y >= Arena.getMapHeight()) {
            return true;
         }
         if (x <= 0) {
            return true;
         }
         if (y <= 0) {
            return true;
         }
         // Type 408 is decided by this one test before any other tile rule.
         if (getType(index) == 408) {
            if (Arena.getTile(x, y) == 2) {
               return false;
            }
            return true;
         }
         // Tile value 1 blocks every other type from any probe.
         if (Arena.getTile(x, y) == 1) {
            return true;
         }
         // probes 2 and 4 are the bottom corners; tile 3 only blocks at its top edge while not rising
         if ((probe == 2 || probe == 4) && getSpeedY(index) >= 0) {
            if (Arena.getTile(x, y) == 3) {
               if (Arena.getTile(x, y - 8) != 3) {
                  return true;
               }
            }
         }
         if (getType(index) != 307) {
            return false;
         }
         if (Arena.getTile(x, y) != 2) {
            return false;
         }
         return true;
      }
      catch (Exception e) {
         System.out.println("NPCisWith:" + e.toString());
         System.out.println("ID:" + getType(index) + ",ZID:" + getIndex(index)
               + ",Act:" + getAction(index) + ",bug:" + e.toString());
         return false;
      }
   }
}
