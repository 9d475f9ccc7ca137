/*
 * Actor models one character on a map: its position, hit box, sprite or image, movement state,
 * script flags, and role and battle fields. Each tick the owner calls update, which runs
 * chooseDirection and then one movement routine chosen by state: 0 runs moveAlongPath, 2 runs
 * updateFollow, 3 runs runAction with the moveKind armed by setPath, setTargetPath or setPushMove,
 * 4 runs none, and any other value runs updateWander. Most movement is first staged in offsetX and
 * offsetY. resolveCollision, bounceOffEdge, checkTriggers and checkActorCollisions zero, clamp or
 * nudge that offset before it is added to x and y and cleared. Events run through runScript and
 * flagTable.runEvent, and lastEventId and lastTriggerId stop the same id from firing on
 * back-to-back checks.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor{
	/**
	 * Of this group only flipped is read in this class: render passes it to the sprite, and for a
	 * plain image it picks the transformed drawImage call.
	 */
	public boolean       paused       = false,
	                     blocked      = false,
	                     hidden       = false,
	                     frozen       = false,
	                     critical,
	                     flipped,
	                     collidable;
	public int           frameCount,
	                     frameIndex,
	                     tileWidth,
	                     tileHeight,
	                     startX,
	                     startY,
	                     startDir,
	                     hitCount;
	public boolean       dead, trapped;
	public Potion        skill;
	public int           idleTicks    =  0,
	                     queueSize;
	public boolean       scripted, stuck, active, visibleOnScreen;
	public int           speedLevel,
	                     pushCooldown,
	                     moveTimer,
	                     direction    = -1;
	public boolean       reached, toggle2;
	public int           roleIndex,
	                     pushActive;
	public boolean       startEquipGiven, locked;
	public int           pendingEvent = -1;
	public AniSprite     healAnim     = null;
	/**
	 * Extra pixels added to a free (moveMode 0) step in moveAlongPath: 1 while GameManager.gameWon
	 * is set, otherwise 0.
	 */
	private int          speedBoost;
	/**
	 * Pixels per tick for updateWander. It is 2 for the plain wander behaviors, chaseBoost + 2 for
	 * behaviors 3 and 4, and 2 or 0 for behavior 7, depending on whether pushing is set.
	 */
	private int          moveSpeed;
	private int          chaseBoost;

	// 精灵动画
	public AniSprite     sprite;

	// 位图数据
	public Image         image,
	                     shadowImage;
	/**
	 * state picks the update branch (0 path or player move, 2 follow, 3 scripted action, 4 no
	 * movement, any other value wander). moving is 1 while walking and 0 while standing. behavior
	 * picks the wander style, and 7 marks an actor that is pushed.
	 */
	public int           frame,
	                     state,
	                     moving,
	                     behavior;
	/**
	 * kind 1 makes chooseDirection turn the actor and fire its hit-box event. In
	 * checkActorCollisions, a touched kind 1 ends the pass, kind 2 can be pushed or turned, and
	 * kind 3 is passed over on non-attack checks.
	 */
	public byte          kind;
	/**
	 * In checkActorCollisions this picks the test for event handling: when set, handling goes
	 * ahead unless the moving actor is in state 0; when clear, it goes ahead unless the moving
	 * actor's behavior is 7.
	 */
	public boolean       solidFlag;
	/**
	 * offsetX and offsetY hold the step for this tick, which the collision checks may change
	 * before it is added to x and y. x and y are the anchor that hitBox is relative to, and images
	 * are drawn bottom-centred on it.
	 */
	public int           offsetX,
	                     offsetY,
	                     x,
	                     y;
	/**
	 * Collision, trigger, steering and chase code all return early unless both flags are set, so
	 * an invisible or non-interactive actor is never blocked and fires nothing.
	 */
	public boolean       visible,
	                     interactive;

	// 游戏地图
	public Level         level;
	/**
	 * hitBox is relative to x and y and carries the eventId fired on contact. chaseBox is the zone
	 * that chasePlayer tests against the player's hit box.
	 */
	public HitBox        hitBox, chaseBox;
	/**
	 * removed is a one-tick request: the next update turns it into visible = false and clears it.
	 * idleWander false starts the turnTimer countdown in updateWander. scriptRunning stops random
	 * turns.
	 */
	public boolean       showHitBox,
	                     idleWander   = true,
	                     scriptRunning,
	                     hasSprite,
	                     followCamera,
	                     removed;
	/**
	 * Wander behaviors 2 to 6 copy turnStep into moving each tick, so 0 halts them and 1 lets them
	 * walk.
	 */
	public int           turnStep     = 1,
	                     mapIndex;
	public String        name,
	                     script,
	                     item,
	                     spriteName,
	                     shadowName   = null;
	/**
	 * facing uses 1 for up, 2 for down, 3 for left and 4 for right, matching DIR_UP to DIR_RIGHT
	 * and the frame tables in the movement code.
	 */
	public int           startEquip1,
	                     startEquip2,
	                     speedX2,
	                     speedY2,
	                     count,
	                     turn,
	                     attack,
	                     attackPtr,
	                     targetX2,
	                     targetY2,
	                     offsetX2,
	                     offsetY2,
	                     facing;
	/**
	 * Copy of facing kept only by setDirection. Direct writes to facing, as in faceTarget, leave
	 * it alone, so checkActorCollisions can restore the earlier facing once contact ends.
	 */
	int                  lastDirection = -1;
	public int           queueSize2,
	                     waitTime;
	public Tile[]        equipment    = null;
	public int[]         equipBonus;
	// Role stats (data01); the rest is battle state.
	public String        nameA, portraitName, battleAnim;
	public int           roleLevel, exp, nextExp, baseMaxHp, mp, baseMaxMp, baseAttack, baseDefense,
	                     baseAgility, baseCrit, skillBase, magicId, targetRole, itemTarget, usedItemId,
	                     damageOut, damageTotal, damageRise, healHp, healMp, healRise, effectTimer;
	public boolean       fallen, animated, actionDone, commanded, damageReady, hitByMagic,
	                     magicMark, revivesTarget, showDamage, turnFinished, turnFlag, usingItem;
	/**
	 * usesImage makes loadImages fetch a single image when hasSprite is false. animating stays
	 * true after playAnimation until waitTicks finished plays have been counted.
	 */
	public boolean       usesImage, loaded, animating;
	/**
	 * Countdown of halted ticks while idleWander is false; updateWander resets it to 20 when it
	 * runs out. checkActorCollisions sets it to 0 after a positive script result, so the next
	 * steerAroundTarget contact takes its turn-away branch.
	 */
	public int           hp,
	                     turnTimer    = 10;
	public String        imageName;
	/**
	 * Read from the GameManager singleton when the actor is built, so GameManager must exist
	 * before any Actor is constructed.
	 */
	public FlagTable     flagTable = GameManager.getInstance().flagTable;
	/**
	 * Last hit-box event id that this actor fired; while it matches, the same event is not run
	 * again.
	 */
	private int          lastEventId  = -1;
	/** The trigger whose event checkTriggers fired last; -1 once the actor is off it. */
	private int          lastTriggerId  = -1;
	private AniSprite    bubbleSprite;
	/**
	 * waitTicks is shared. showBubble sets it to the bubble's remaining plays and playAnimation to
	 * the animation's, and both the bubble code and the animation code decrement this one counter.
	 */
	private int          bubbleIndex,
	                     bubbleOffsetX,
	                     bubbleOffsetY,
	                     waitTicks;
	/**
	 * update and render handle the bubble only while showingBubble is set. showBubble loads the
	 * sprite but leaves this flag to the caller. pushing is set by checkActorCollisions on a
	 * behavior-7 actor and cleared by its next updateWander.
	 */
	public boolean       showingBubble,
	                     pushing;
	/**
	 * Frame restored when a playAnimation run finishes.
	 */
	public int           defaultFrame;
	/**
	 * Created on the first resolveCollision call and reused for every later probe.
	 */
	HitBox               probeBox;
	/**
	 * After a contact, steerAroundTarget turns canSteer off until cooldown has counted down past
	 * zero.
	 */
	private int          cooldown     = 0;
	private boolean      canSteer     = true;
	/**
	 * 0 is a free step driven by offsets, 1 follows pathSteps, 2 heads for targetX/targetY, and 3
	 * is a push. checkTriggers returns at once unless this is 0.
	 */
	byte                 moveMode;
	/**
	 * Pixels pushed so far in the current moveMode 3 or runAction 3 push.
	 */
	int                  pushElapsed;
	Random               random;
	boolean              toggle;
	/**
	 * dirH holds any of the four facings for behaviors 2 to 4, dirX holds 3 or 4 for behavior 6,
	 * and dirY holds 1 or 2 for behavior 5. aniId is the last playAnimation id, and 2 changes how
	 * idle and finished animations are handled.
	 */
	int                  dirH         = 1,
	                     dirX         = 3,
	                     dirY         = 1,
	                     aniId,
	                     targetX,
	                     targetY,
	                     arrivalFacing,
	                     offsetTargetX,
	                     offsetTargetY,
	                     finalFacing;
	boolean              jumping,
	                     chasing;
	/**
	 * Parallel arrays, one entry per leg. pathSteps gives the facing, and pathLimits the
	 * coordinate where the leg ends: y for up and down legs, x for left and right legs.
	 */
	int[]                pathSteps,
	                     pathLimits;
	/**
	 * Pixels per tick for path, target and push moves. A value of 0 never finishes a path or
	 * target move.
	 */
	int                  pathSpeed;
	boolean              animateMove;
	int                  pushFacing,
	                     pushDistance;
	byte                 pushDir;
	/**
	 * When false, a push shows the standing frame for its facing, and moveAlongPath stops
	 * advancing the sprite so the pose holds still.
	 */
	boolean              pushRepeat;
	private final byte   DIR_UP,
	                     DIR_DOWN,
	                     DIR_LEFT,
	                     DIR_RIGHT;
	/**
	 * moveKind is the runAction action armed by the last setPath (1), setTargetPath (2) or
	 * setPushMove (3). pathIndex is the current leg.
	 */
	int                  moveKind,
	                     pathIndex;

	/**
	 * Only the final direction constants are set here, so level, hitBox and the images must be
	 * supplied before update or render is called.
	 */
	public Actor(){
		DIR_UP = 1;
		DIR_DOWN = 2;
		DIR_LEFT = 3;
		DIR_RIGHT = 4;
	}

	public void setLevel(Level level){
		this.level = level;
	}
	
	/**
	 * Releases the current sprite before loading, so sprite must already be non-null. loadImages
	 * rebuilds the sprite only if hasSprite is set.
	 */
	public void setSpriteName(String spriteName){
		this.sprite.release();
		this.spriteName = spriteName;
		loadImages();
	}
	
	/**
	 * hasSprite takes precedence over usesImage, so at most one of sprite and image is loaded. The
	 * shadow is loaded on its own whenever shadowName is set and differs from "/role/".
	 */
	public void loadImages(){
		if(hasSprite){
			sprite = new AniSprite(spriteName, imageName);
			this.sprite.setLooping(true);
		}
		else if(usesImage){
			this.image = AudioManager.getInstance().loadImage(imageName);
		}
		if(shadowName != null && !shadowName.equals("/role/")){
		   this.shadowImage = DrawUtil.loadImage(shadowName);
		}
	}
	
	/**
	 * After this render draws nothing but the shadow until loadImages runs again, because both
	 * draw paths return when their graphic is null.
	 */
	public void releaseImages(){
		if(sprite != null)sprite.release();
		sprite = null;
		if(image != null)image = null;
		shadowImage = null;
	}
	
	public void setHitBox(HitBox hb){
		this.hitBox = hb;
	}
	
	/**
	 * Use this rather than a direct write to facing whenever the new facing should also become the
	 * one restored after contact.
	 */
	public void setDirection(int dir){
		this.facing = dir;
		this.lastDirection=facing;
	}
	
	/**
	 * chooseDirection runs before movement, so its turn and event checks use the position left by
	 * the previous tick.
	 */
	public void update(){
		chooseDirection();
		if(state == 0)moveAlongPath();
		else if(state == 2)updateFollow();
		else if(state != 4){
			if(state == 3)runAction(moveKind);
			else updateWander();
		}
		
		// waitTicks -1 loops the bubble with no end. A positive value loses one for each tick on
		// which the sprite reports the play finished. Once it reaches 0 the bubble is released,
		// and a recording flagTable counts one step.
		if(showingBubble){
			if(waitTicks == -1){
				bubbleSprite.advance(bubbleIndex);
			}
			else if(waitTicks > 0){
				if(bubbleSprite.isFinished(bubbleIndex))waitTicks--;
				bubbleSprite.advance(bubbleIndex);
			}else{
				clearBubble();
				if(flagTable.recording)flagTable.stepCount++;
			}
        }
        
        // Hiding happens here, after movement, so the actor still moves on the tick on which
        // removed is set.
        if(removed){
           visible = false;
           removed = false;
        }
        // A camera-follow actor writes its position into the level and scrolls the map to it after
        // every tick's movement.
        if(followCamera){
        	this.level.playerX = this.x;
        	this.level.playerY = this.y;
        	this.level.tileMap.scrollTo(this.x,this.y);
        }
	}
	
	public void clearBubble(){
		showingBubble = false;
		waitTicks = 0;
		// Releasing and nulling the sprite lets a later showBubble load a new one, since
		// showBubble does nothing while one is held.
		if(bubbleSprite != null){
			bubbleSprite.release();
			bubbleSprite = null;
		}
	}

	// bubbleCount 气泡动画帧，bubbleFrames 播放次数（-1 为一直播放）
	public void showBubble(String bubbleName,	String bubbleSkinId, int bubbleCount, int bubbleOffsetX, int bubbleOffsetY, int bubbleFrames){
		// A call while a bubble sprite is still held is ignored, so clearBubble must run before a
		// new bubble can replace the old one.
		if(bubbleSprite==null){
			bubbleSprite = new AniSprite(bubbleName,bubbleSkinId);
			bubbleIndex = bubbleCount;
			this.bubbleOffsetX = bubbleOffsetX;
			this.bubbleOffsetY = bubbleOffsetY;
			waitTicks = bubbleFrames;
		}
	}
   
   /**
    * Screen position is the world position minus the camera. The shadow is drawn bottom-centred 50
    * pixels above the anchor. If the sprite or image is null the method returns early, which also
    * skips the bubble.
    */
   public void render(Graphics g, int cameraX, int cameraY){
      if(shadowImage != null && visible)
         g.drawImage(shadowImage, x - cameraX, y - cameraY-50, Graphics.HCENTER|Graphics.BOTTOM);
      if(hasSprite){
         if(sprite == null)return;
            if(visible){
               sprite.paint(g, frame, x - cameraX, y - cameraY, flipped);
               if(showHitBox){
                  // 绘制人物碰撞框
                  g.setColor(0x00ff00);
                  // The sprite outline includes the pending offset; the image outline below does
                  // not.
                  g.drawRect(x + hitBox.x + offsetX-cameraX, y + hitBox.y + offsetY-cameraY, hitBox.width, hitBox.height);
               }
            }
      }else{
         if(image == null)return;
            if(visible){
               if(flipped)DrawUtil.drawImage(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, x - cameraX, y - cameraY, Graphics.HCENTER|Graphics.BOTTOM);
               else DrawUtil.drawImage(g, image, x - cameraX, y - cameraY, Graphics.HCENTER|Graphics.BOTTOM);
               if(showHitBox){
                  //绘制碰撞框
                  g.setColor(0xffffff);
                  g.drawRect(x + hitBox.x - cameraX, y + hitBox.y - cameraY, hitBox.width, hitBox.height);
               }
            }
      }
      // The bubble is drawn with its own offsets and is never flipped.
      if(showingBubble)bubbleSprite.paint(g, bubbleIndex, x - cameraX + bubbleOffsetX, y - cameraY + bubbleOffsetY, false);
   }
   
   // 限制角色不越出地图边界
   private boolean bounceOffEdge(){
      if(interactive && visible){
         switch(facing){
            case 1:
               int top = y + hitBox.y;
               if(top + offsetY < 0){
                  offsetY = -top;
                  return true;
               }
               break;
            case 2:
               // The bottom test uses y itself, the anchor, rather than a hit-box edge.
               int bottom = y;
               if(bottom + offsetY > level.tileMap.height){
                  offsetY = level.tileMap.height - bottom;
                  return true;
               }
               break;
            case 3:
               int left = x + hitBox.x;
               if(left + offsetX < 0){
                  offsetX = -left;
                  return true;
               }
               break;
            case 4:
               int right = x - hitBox.x;
               if(right + offsetX >= level.tileMap.width){
                  offsetX = level.tileMap.width - right;
                  return true;
               }
               break;
         }
         return false;
      }
      return false;
   }
   
   /**
    * Returns false and probes nothing when collisionType is false or the actor is hidden or not
    * interactive. Otherwise it tests the hit box moved by the pending offset against the map's
    * obstacles. On a hit it cancels the step and may replace it with a one-pixel sidestep across
    * the facing axis, then returns true.
    */
   public boolean resolveCollision(boolean collisionType) {
	      HitBox hit = null;
	      if (interactive && visible) {
	          if (collisionType) {
	              if (probeBox == null) probeBox = new HitBox();
	              probeBox.set(x + hitBox.x + offsetX, y + hitBox.y + offsetY, hitBox.width, hitBox.height);
	              hit = level.tileMap.findHit(probeBox);
	              if (hit != null) {
	                  offsetX = 0;
	                  offsetY = 0;
	                  // For a horizontal move the obstacle's top and bottom are compared with the
	                  // actor's midline and hit-box bottom. If the obstacle covers only the upper
	                  // part the actor slides down one pixel, if only the lower part it slides up,
	                  // and if it spans both it stays put. Each test can overwrite the one before
	                  // it.
	                  if (facing != 1 && facing != 2) {
	                      if(hit.y < y - (hitBox.height >> 1) &&
	                              hit.y + hit.height > y + hitBox.y + hitBox.height){
	                          offsetX = 0;
	                          offsetY = 0;
	                      }
	                      if(hit.y < y - (hitBox.height >> 1) &&
	                              hit.y + hit.height < y + hitBox.y + hitBox.height){
	                          offsetY = 1;
	                          offsetX = 0;
	                      }
	                      if (hit.y > y - (hitBox.height >> 1) &&
	                              hit.y + hit.height > y + hitBox.y + hitBox.height){
	                          offsetY = -1;
	                          offsetX = 0;
	                      }
	                  } else {
	                      // The same sidestep rule for vertical moves, using the obstacle's left
	                      // and right against the actor's mid-column and box right edge, sliding
	                      // one pixel along x.
	                      if(hit.x < x - (hitBox.width >> 1) &&
	                              hit.x + hit.width > x + hitBox.x + hitBox.width){
	                          offsetX = 0;
	                          offsetY = 0;
	                      }
	                      if(hit.x < x - (hitBox.width >> 1) &&
	                              hit.x + hit.width < x + hitBox.x + hitBox.width){
	                          offsetX = 1;
	                          offsetY = 0;
	                      }
	                      if(hit.x > x - (hitBox.width >> 1) &&
	                              hit.x + hit.width > x + hitBox.x + hitBox.width){
	                          offsetX = -1;
	                          offsetY = 0;
	                      }
	                  }
	                  return true;
	              }else hit = null;
	          }
	          return false;
	      }
	      return false;
	  }
   
   /**
    * Only kind 1 actors do anything here. Wander behaviors 2 to 6 reverse when the player is
    * behind them inside their width band, behaviors 0 and 1 take the idle frame while standing,
    * and then the actor's own hit-box event is fired.
    */
   public void chooseDirection(){
      if(flagTable.locked)return;
      if(!interactive || !visible)return;
      
      if(kind == 1){
         if(behavior == 2 || behavior == 3 || behavior == 4 || behavior == 6 || behavior == 5){
            switch(facing){
               case 1:
                  // Facing up, the actor turns down when the player is lower and the player's x
                  // plus half this actor's width lies between x and x + width. For example, with x
                  // 100, width 16 and player x 95 the point is 103, so dirH becomes 2.
                  if(level.player.y > y && x < level.player.x + (hitBox.width >> 1) && x + hitBox.width > level.player.x + (hitBox.width >> 1))dirH = 2;
                  break;
               case 2:
                  if(level.player.y < y && x < level.player.x + (hitBox.width >> 1) && x + hitBox.width > level.player.x + (hitBox.width >> 1))dirH = 1;
                  break;
               case 3:
                  if(level.player.x > x && y < level.player.y + (hitBox.height >> 1) && y + hitBox.height > level.player.y + (hitBox.height >> 1))dirH = 4;
                  break;
               case 4:
                  if(level.player.x < x && y < level.player.y + (hitBox.height >> 1) && y + hitBox.height > level.player.y + (hitBox.height >> 1))dirH = 3;
                  break;
            }
         }else if(behavior == 0 || behavior == 1){
            if(moving == 0){
               switch(facing){
               case 1:
                  frame = 1;
                  break;
               case 2:
                  frame = 0;
                  break;
               case 3:
                  frame = 2;
                  break;
               case 4:
                  frame = 3;
                  break;
               }
            }
         }
         int eventId = hitBox.eventId;
         if(eventId >= 0){
            // This path never clears lastEventId, so the event repeats only after another method
            // resets it.
            if(lastEventId == eventId)return;
            else lastEventId = eventId;
            // A positive result lets runScript halt the actor, while zero or less sets turnStep to
            // 1 so it keeps walking.
            if(runScript(eventId, this) <= 0)turnStep = 1;
         }
      }
   }
   
   /**
    * Tests this actor's stepped hit box against every other visible, interactive actor that is not
    * removed and not in state 0 or 2. On overlap the step is cancelled, pushes and turns are
    * handled, and the other actor's event is fired. Actors not touched are released from any
    * script halt.
    */
   public void checkActorCollisions(boolean isAttack){
      if(state == 0 && GameManager.getInstance().gameWon)return;
      int pos = level.actors.length;
      Actor other = null;
      for(int i = 0; i < pos; i++){
         other = level.actors[i];
         if(!other.removed && other.state != 0 && other.state != 2 && other != this && other.interactive && other.visible){
            if(DrawUtil.intersects(x + hitBox.x + offsetX, y + hitBox.y + offsetY, hitBox.width, hitBox.height, other.x + other.hitBox.x, other.y + other.hitBox.y, other.hitBox.width, other.hitBox.height)){ // 判断角色碰撞
               level.markCollided(other); // 处理碰撞事件
               offsetX = 0; // 复位偏移
               offsetY = 0;
               // Unless this actor is pushed (behavior 7), contact also cancels the player's
               // pending step.
               if(behavior != 7){
                  level.player.offsetX = 0;
                  level.player.offsetY = 0;
               }
               // Any return inside the loop skips the reset at the end, so lastEventId stays set
               // and the next pass blocks that same id.
               if(other.solidFlag ? state != 0 : behavior != 7){
                  if(flagTable.locked)return;
                  if(other.kind == 1)return;
                  if(isAttack){
                     // On attack checks, kind 2 actors and chase behaviors 3 and 4 neither fire
                     // events nor stop the scan.
                     if(other.kind == 2 || other.behavior == 3 || other.behavior == 4)continue;
                  }else{
                     if(other.kind == 3)continue;
                     if(other.kind == 2){
                        if(other.behavior == 7){ // 被推动的角色
                           // A push counts only when overlapDirection returns the code paired with
                           // this actor's facing: 4 for up, 3 for down, 2 for left and 1 for
                           // right. The pushed actor takes that facing and this actor keeps a
                           // 2-pixel step. Pushed actors never reach the event code.
                           int overlapDir = DrawUtil.overlapDirection(x + hitBox.x, y + hitBox.y, hitBox.width, hitBox.height, other.x + other.hitBox.x, other.y + other.hitBox.y, other.hitBox.width, other.hitBox.height);
                           if(overlapDir != 0)other.pushing = true;
                           switch(facing){
                              case 1:
                                 if(overlapDir == 4){
                                    other.setDirection(DIR_UP);
                                    offsetY=-2;
                                 }
                                 continue;
                              case 2:
                                 if(overlapDir == 3){
                                    other.setDirection(DIR_DOWN);
                                    offsetY=2;
                                 }
                                 continue;
                              case 3:
                                 if(overlapDir == 2){
                                    other.setDirection(DIR_LEFT);
                                    offsetX=-2;
                                 }
                                 continue;
                              case 4:
                                 if(overlapDir == 1){
                                    other.setDirection(DIR_RIGHT);
                                    offsetX=2;
                                 }
                                 continue;
                              default:
                                 continue;
                           }
                        }
                        // Patrolling NPCs that are touched are turned to face this actor. Behavior
                        // 6 turns along x and behavior 5 along y. Behaviors 2 to 4 turn with dirH
                        // when this actor is in their width or height band, and this actor itself
                        // turns back if it was walking away.
                        if(other.behavior == 6){
                           if(x > other.x)other.dirX = 4;
                           else other.dirX = 3;
                        }else if(other.behavior == 5){
                           if(y > other.y)other.dirY = 2;
                           else other.dirY = 1;
                        }else if(other.behavior == 2 || other.behavior == 3 || other.behavior == 4){
                           switch(facing){
                           case 1:
                              if(y > other.y && other.x < x + (hitBox.width >> 1) && other.x + other.hitBox.width > x + (hitBox.width >> 1))other.dirH = 2;
                              if(y < other.y && other.x < x + (hitBox.width >> 1) && other.x + other.hitBox.width > x + (hitBox.width >> 1))setDirection(DIR_DOWN);
                              break;
                           case 2:
                              if(y < other.y && other.x < x + (hitBox.width >> 1) && other.x + other.hitBox.width > x + (hitBox.width >> 1))other.dirH = 1;
                              if(y > other.y && other.x < x + (hitBox.width >> 1) && other.x + other.hitBox.width > x + (hitBox.width >> 1))setDirection(DIR_UP);
                              break;
                           case 3:
                              if(x > other.x && other.y < y + (hitBox.height >> 1) && other.y + other.hitBox.height > y + (hitBox.height >> 1))other.dirH = 4;
                              if(x < other.x && other.y < y + (hitBox.height >> 1) && other.y + other.hitBox.height > y + (hitBox.height >> 1))setDirection(DIR_RIGHT);
                              break;
                           case 4:
                              if(x < other.x && other.y < y + (hitBox.height >> 1) && other.y + other.hitBox.height > y + (hitBox.height >> 1))other.dirH = 3;
                              if(x > other.x && other.y < y + (hitBox.height >> 1) && other.y + other.hitBox.height > y + (hitBox.height >> 1))setDirection(DIR_LEFT);
                              break;
                           }
                        }
                     }
                  }
                  int eventId = other.hitBox.eventId;
                  if(eventId >= 0){
                     if(lastEventId == eventId)return;
                     else lastEventId = eventId;
                     // The touched actor is turned toward this one before its event runs, and a
                     // positive result zeroes its turnTimer.
                     faceTarget(other);
                     if(runScript(eventId, other) > 0)other.turnTimer = 0;
                  }
               }
            }else{
               // Runs for every eligible actor not touched on this pass, so a halted NPC resumes
               // walking and gets its earlier facing back as soon as contact ends.
               other.turnStep = 1;
               other.scriptRunning = false;
               other.facing = other.lastDirection;
            }
         }
      }
      // Only a pass that completes the loop clears the event guard.
      lastEventId = -1;
   }
   
   /**
    * Works only for sprites with more than one direction. The target turns toward this actor along
    * the axis with the larger distance, and ties go to the vertical facing. For example, this
    * actor at (100, 50) and a target at (60, 40) give dx 40 against dy 10, so the target faces
    * right.
    */
   private void faceTarget(Actor target){
      if(!target.hasSprite)return;
      if(target.sprite.getDirectionCount() > 1){
         if(x > target.x){
            if(y > target.y){
               if(x - target.x > y - target.y){
                  target.facing = DIR_RIGHT;
               }else{
                  target.facing = DIR_DOWN;
               }
            }else{
               if(x - target.x > target.y - y){
                  target.facing = DIR_RIGHT;
               }else{
                  target.facing = DIR_UP;
               }
            }
         }else{
            if(y > target.y){
               if(target.x - x > y - target.y){
                  target.facing = DIR_LEFT;
               }else{
                  target.facing = DIR_DOWN;
               }
            }else{
               if(target.x - x > target.y - y){
                  target.facing = DIR_LEFT;
               }else{
                  target.facing = DIR_UP;
               }
            }
         }
      }
   }
   
   /**
    * chaseBoost is 2 while chaseBox, shifted by the pending offsetY, overlaps the player's hit
    * box, and 0 otherwise. On real hit-box contact both actors stop and the event fires; otherwise
    * the actor heads toward the player.
    */
   public void chasePlayer(){
      chaseBoost = 0;
      // A blocked input, a busy AudioManager, a won game, a cutscene or a removed actor all stop
      // the chase, which leaves chaseBoost at 0.
      if(GameManager.getInstance().mapData.inputBlocked || AudioManager.getInstance().busy)return;
      if(GameManager.getInstance().gameWon)return;
      if(level.inCutscene || removed)return;
      if(interactive && visible){
         if(flagTable.locked)return;
         Actor target = level.player;
         if(!DrawUtil.intersects(x + chaseBox.x, y + chaseBox.y + offsetY, chaseBox.width, chaseBox.height, target.x + target.hitBox.x, target.y + target.hitBox.y, target.hitBox.width, target.hitBox.height))chaseBoost = 0;
         else{
            chaseBoost = 2;
            if(DrawUtil.intersects(x + hitBox.x, y + hitBox.y + offsetY, hitBox.width, hitBox.height, target.x + target.hitBox.x, target.y + target.hitBox.y, target.hitBox.width, target.hitBox.height)){
               moving = 0;
               offsetX = 0;
               offsetY = 0;
               target.moving = 0;
               target.offsetX = 0;
               target.offsetY = 0;
               if(level.sceneMode == 7)visible = false;
               // On contact the engine is paused unless a menu is active. level.triggerEvent runs
               // on every contact tick, ahead of the lastEventId guard and even for a negative id,
               // while runScript runs only once per id.
               if(!GameManager.getInstance().menuActive)GameEngine.getInstance().setPaused(true);
               int eventId = hitBox.eventId;
               level.triggerEvent(eventId);
               if(eventId >= 0){
                  if(lastEventId == eventId)return;
                  else lastEventId = eventId;
                  runScript(eventId, this);
               }
               return;
            }
            // The actor heads along the axis with the larger distance to the player. If
            // resolveCollision then reports that step blocked, it switches to the other axis and
            // shows the matching walking frame. For example, a player 30 right and 10 below gives
            // dirH 4, or dirH 2 with frame 4 when the step is blocked. resolveCollision also
            // changes the pending offset.
            if(target.x > x){ // 如果玩家在右边
               if(target.y > y){ //如果玩家在下边
                  if(target.x - x > target.y - y){
                     if(target.x == x)dirH = 2;
                     else if(resolveCollision(true)){
                        dirH = 2;
                        frame = 4;
                     }else dirH = 4;
                  }else{
                     if (target.y == y) dirH = 4;
                     else if(resolveCollision(true)) {
                        dirH = 4;
                        frame = 7;
                     }else dirH = 2;
                  }
               }else{ // 如果玩家在上边
                  if(target.x - x > y - target.y){
                     if(target.x == x)dirH = 1;
                     else if(resolveCollision(true)){
                        dirH = 1;
                        frame = 5;
                     }else dirH = 4;
                  }else{
                     if(target.y == y)dirH = 4;
                     else if(resolveCollision(true)){
                        dirH = 4;
                        frame = 7;
                     }else dirH = 1;
                  }
               }
            }else{ // 如果玩家在左边
               if(target.y > y){ // 如果玩家在下边
                  if(x - target.x > target.y - y){
                     if(target.x == x)dirH = 2;
                     else if(resolveCollision(true)){
                        dirH = 2;
                        frame = 4;
                     }else dirH = 3;
                  }else{
                     if(target.y == y)dirH = 3;
                     else if(resolveCollision(true)){
                        dirH = 3;
                        frame = 6;
                     }else dirH = 2;
                  }
               }else{ // 如果玩家在上边
                  if(x - target.x > y - target.y){
                     if(target.x == x)dirH = 1;
                     else if(resolveCollision(true)){
                        dirH = 1;
                        frame = 5;
                     }else dirH = 3;
                  }else{
                     if(target.y == y)dirH = 3;
                     else if(resolveCollision(true)){
                        dirH = 3;
                        frame = 6;
                     }else dirH = 1;
                  }
               }
            }
            // Leaving hit-box contact clears the guard, so the event fires again on the next
            // touch.
            lastEventId = -1;
      }
      }
   }
   
   
   /**
    * Reacts once to contact with the player, then waits out cooldown. With turnTimer above 0 the
    * actor halts and faces the player. Otherwise it turns away or picks a random direction and
    * walks on.
    */
   public void steerAroundTarget(){
      if(!interactive || !visible)return;
      if(flagTable.locked)return;
      if(GameManager.getInstance().gameWon)return;
      if(!flagTable.locked && canSteer){
         Actor target = level.player;
         // Unlike the other checks, the box here is moved against the pending offset rather than
         // with it.
         if(DrawUtil.intersects(x + hitBox.x - offsetX, y + hitBox.y - offsetY, hitBox.width, hitBox.height, target.x + target.hitBox.x, target.y + target.hitBox.y, target.hitBox.width, target.hitBox.height)){
            canSteer = false;
            offsetX = 0;
            offsetY = 0;
            if(turnTimer > 0){
               idleWander = false;
               turnStep = 0;
               if (behavior == 6) {
                  if (GameManager.party[0].x > x) dirX = 4;
                  else dirX = 3;
               } else if (behavior == 5) {
                  if (GameManager.party[0].y > y) dirY = 2;
                  else dirY = 1;
               } else {
                  // The party leader's position is compared corner by corner, and the dominant
                  // axis picks the facing. When the leader shares x or y with the actor, no corner
                  // matches and dirH is unchanged.
                  if (GameManager.party[0].x > x && GameManager.party[0].y > y) {
                     if(GameManager.party[0].x - x > GameManager.party[0].y - y){
                        dirH = 4;
                     }else{
                        dirH = 2;
                     }
                  }if (GameManager.party[0].x < x && GameManager.party[0].y > y) {
                     if(x - GameManager.party[0].x > GameManager.party[0].y - y){
                        dirH = 3;
                     }else{
                        dirH = 2;
                     }
                  }if (GameManager.party[0].x > x && GameManager.party[0].y < y) {
                     if(GameManager.party[0].x - x > y - GameManager.party[0].y){
                        dirH = 4;
                     }else{
                        dirH = 1;
                     }
                  }if (GameManager.party[0].x < x && GameManager.party[0].y < y) {
                     if(x - GameManager.party[0].x > y - GameManager.party[0].y){
                        dirH = 3;
                     }else{
                        dirH = 1;
                     }
                  }
               }
            }else{
               cooldown = 10;
               turnStep = 1;
               if (behavior == 6) {
                  if (GameManager.party[0].x > x) dirX = 3;
                  else dirX = 4;
               } else if (behavior == 5) {
                  if (GameManager.party[0].y > y) dirY = 1;
                  else dirY = 2;
               }else{
                  // i is 1, 2 or 3. The y tests come after the x tests and overwrite them, so when
                  // the leader is off both axes the vertical rule wins. For example, a leader up
                  // and to the right with i 2 gives 3 from the x test and then 4.
                  int i = randomRange(1, 3);
                  if (GameManager.party[0].x > x) {
                     if(i == 1)dirH = 1;
                     if(i == 2)dirH = 3;
                     if(i == 3)dirH = 4;
                  }
                  if (GameManager.party[0].x < x) {
                     if(i == 1)dirH = 2;
                     if(i == 2)dirH = 3;
                     if(i == 3)dirH = 4;
                  }
                  if (GameManager.party[0].y < y) {
                     if(i == 1)dirH = 1;
                     if(i == 2)dirH = 4;
                     if(i == 3)dirH = 2;
                  }
                  if (GameManager.party[0].y > y) {
                     if(i == 1)dirH = 3;
                     if(i == 2)dirH = 2;
                     if(i == 3)dirH = 1;
                  }
               }
            }
         }
      }
      // cooldown is decremented on every call and can go negative. After a turn-away sets it to
      // 10, steering comes back on the 11th call, counting the setting call. The halt branch
      // leaves cooldown alone, so steering usually comes back at the end of that same call.
      if(cooldown-- <= 0)canSteer = true;
   }

   public void checkTriggers(boolean enter) {
      if(GameManager.getInstance().gameWon)return;
      // Only free moves (moveMode 0) can set off triggers; path, target and push moves pass
      // through them.
      if(moveMode != 0)return;
      if(!interactive || !visible)return;
      int count = level.tileMap.getTriggers().length;
      HitBox hit = null;
      for(int i = 0; i < count; i++){
         hit = level.tileMap.getTriggers()[i];
         if(hit.active){ // 如果地图触发点有效
            if(DrawUtil.intersects(x + hitBox.x + offsetX, y + hitBox.y + offsetY, hitBox.width, hitBox.height, hit.x, hit.y, hit.width, hit.height)){
               int eventId = hit.eventId;
               // The state-0 actor ignores solid triggers completely, and pushed actors (behavior
               // 7) ignore non-solid ones. Every other overlapping trigger cancels the step, even
               // when its event does not fire.
               if(hit.solid){ // 如果地图触发点被设为障碍物
                  if(state == 0)continue;
                  offsetX = 0;
                  offsetY = 0;
               }else{
                  if(behavior == 7)continue;
                  offsetX = 0;
                  offsetY = 0;
               }
               // Type 1 never fires here. Type 2 fires only when enter is false, type 3 only when
               // enter is true, and any other type fires for both. The first trigger that fires
               // ends the scan.
               if(enter ? hit.triggerType != 2 && hit.triggerType != 1 : hit.triggerType != 3 && hit.triggerType != 1){
                  if(flagTable.locked)return;
                  if(lastTriggerId == eventId)return;
                  else lastTriggerId = eventId;
                  runScript(eventId, null);
                  return;
               }
            }else if(lastTriggerId == hit.eventId){
               lastTriggerId = -1;
            }
         }
      }
   }
   
   /**
    * Returns the flagTable.runEvent result. A positive result stops this actor. If actor is given,
    * it is also marked as running a script, halted, and turned toward the party leader along the
    * dominant axis, with ties going vertical. A leader on the same row or column leaves dirH
    * unchanged.
    */
   public int runScript(int eventId, Actor actor){
      GameEngine.getInstance().log("执行脚本(eventId=" + eventId + ")");
      int scenario = flagTable.runEvent(eventId);
      if(scenario > 0){
         moving = 0;
         if(actor != null){
            actor.scriptRunning = true;
            actor.turnStep = 0;
            if(GameManager.party[0].x > actor.x && GameManager.party[0].y > actor.y){
                  if(Math.abs(GameManager.party[0].x - actor.x)>Math.abs(GameManager.party[0].y - actor.y)){
                     actor.dirH = 4;
                  }else{
                     actor.dirH = 2;
                  }
               }if (GameManager.party[0].x < actor.x && GameManager.party[0].y > actor.y) {
                  if(Math.abs(GameManager.party[0].x - actor.x)>Math.abs(GameManager.party[0].y - actor.y)){
                     actor.dirH = 3;
                  }else{
                     actor.dirH = 2;
                  }
               }if (GameManager.party[0].x > actor.x && GameManager.party[0].y < actor.y) {
                  if(Math.abs(GameManager.party[0].x - actor.x)>Math.abs(GameManager.party[0].y - actor.y)){
                     actor.dirH = 4;
                  }else{
                     actor.dirH = 1;
                  }
               }if (GameManager.party[0].x < actor.x && GameManager.party[0].y < actor.y) {
                  if(Math.abs(GameManager.party[0].x - actor.x)>Math.abs(GameManager.party[0].y - actor.y)){
                     actor.dirH = 3;
                  }else{
                     actor.dirH = 1;
                  }
               }
         }
      }
      return scenario;
   }
   
   /**
    * Returns a value from min to min + range - 1, so randomRange(1, 4) gives a facing from 1 to 4
    * and randomRange(3, 2) gives 3 or 4. The Random is created on the first call.
    */
   public int randomRange(int min, int range){
      if(random == null)random = new Random();
      return min + Math.abs(random.nextInt()) % range;
   }

   // 玩家控制或脚本指定的移动
   private void moveAlongPath(){
      // Modes 1 to 3 always walk. In mode 0, moving is left to whatever set it, so a free step
      // happens only while moving is 1.
      if(moveMode==1||moveMode==2||moveMode==3)moving=1;
      if(GameManager.getInstance().gameWon)speedBoost = 1;
      else speedBoost = 0;
      if(moving == 1){
         if(moveMode == 1)setDirection(pathSteps[pathIndex]);
         else if(moveMode == 2){
            // Mode 2 steps a full tileScale, so anything closer than one step is snapped onto the
            // target to avoid overshooting it. With a step of 8, x 96 heading for 100 snaps to
            // 100. x is settled before y.
            if(Math.abs(x-targetX)<GameConfig.tileScale)x=targetX;
            if(Math.abs(y-targetY)<GameConfig.tileScale)y=targetY;
            if(x!=targetX){
            if(x<targetX)setDirection(DIR_RIGHT);
            else if(x>targetX)setDirection(DIR_LEFT);
            }else if(y!=targetY){
            if(y<targetY)setDirection(DIR_DOWN);
            else if(y>targetY)setDirection(DIR_UP);
         }
         }else if(moveMode==3){
            // pushFacing sets only the facing. The displacement comes from pushDir in
            // applyPushOffset, so the two can differ.
            setDirection(pushFacing);
         }
            switch(facing){
                     case 1:
                        frame=5;
                        switch(moveMode){
                           case 0:
                              offsetY = -GameConfig.tileScale-speedBoost;
                              break;
                           case 1:
                              // Path legs move x or y directly with no collision checks, and a leg
                              // can overshoot before it snaps. For example, y 100 heading up to a
                              // limit of 90 at speed 4 goes 96, 92, 88, and the next tick sets y
                              // to 90 and moves on to the next leg.
                              if(y>pathLimits[pathIndex])
                              {
                                 moving=1;
                                 y-=pathSpeed;
                              }
                              else
                              {
                                 y=pathLimits[pathIndex];
                                 pathIndex++;
                              }
                              break;
                           case 2:
                              offsetY = -GameConfig.tileScale;
                              break;
                           case 3:
                              if(!pushRepeat)
                              frame=1;
                              applyPushOffset();
                              break; 
                        }
                        break;
                     case 2:
                        frame = 4;
                        switch(moveMode){
                           case 0:
                              offsetY = GameConfig.tileScale+speedBoost;
                              break;
                           case 1:
                              if(y<pathLimits[pathIndex])
                              {
                                 moving=1;
                                 y+=pathSpeed;
                              }
                              else
                              {
                                 y=pathLimits[pathIndex];
                                 pathIndex++;
                              }
                              break;
                           case 2:
                              offsetY = GameConfig.tileScale;
                              break;
                           case 3:
                              if(!pushRepeat)frame=0;
                              applyPushOffset();
                              break; 
                        }
						
                        break;
                     case 3:
                        frame = 6;
                        switch(moveMode){
                           case 0:
                              offsetX = -GameConfig.tileScale-speedBoost;
                              break;
                           case 1:
                              if(x>pathLimits[pathIndex])
                              {
                                 moving=1;
                                 x-=pathSpeed;
                              }
                              else
                              {
                                 x=pathLimits[pathIndex];
                                 pathIndex++;
                              }
                              break;
                           case 2:
                              offsetX = -GameConfig.tileScale;
                              break;
                           case 3:
                              if(!pushRepeat)frame=2;
                              applyPushOffset();
                              break; 
                        }
						
                        break;
                     case 4:
                        frame = 7;
                        switch(moveMode){
                           case 0:
                              offsetX = GameConfig.tileScale+speedBoost;
                              break;
                           case 1:
                              if(x<pathLimits[pathIndex])
                              {
                                 moving=1;
                                 x+=pathSpeed;
                              }
                              else
                              {
                                 x=pathLimits[pathIndex];
                                 pathIndex++;
                              }
                              break;
                           case 2:
                              offsetX = GameConfig.tileScale;
                              break;
                           case 3:
                              if(!pushRepeat)frame=3;
                              applyPushOffset();
                              break;
                        }
                        break;
                  }
            // In mode 0 the checks run in this order, and each sees the offset left by the one
            // before: tile obstacles, map edges, triggers and then actors.
            switch(moveMode){
                  case 0:
                     resolveCollision(true); 
                     bounceOffEdge(); 
                     checkTriggers(false); 
                     checkActorCollisions(false); 
                     break;
                  case 1:
                     // The end check follows the move, so the last leg ends the path on the tick
                     // its limit is reached. Reaching the end clears GameManager.canRun.
                     if(pathIndex>pathSteps.length-1){
                        moving=0;
                        pathIndex=0;
                        moveMode=0;
                        if(flagTable.recording)flagTable.stepCount++;
                        GameManager.getInstance().canRun = false;
                        break;
                     }
                     // 路径未走完时继续执行下一分支
                  case 2:
                     // Arrival faces arrivalFacing, hands control back to mode 0 and clears
                     // GameManager.canFlee.
                     if(x==targetX&&y==targetY){
                        moving=0;
                        setDirection(arrivalFacing);
                        moveMode=0;
                        if(flagTable.recording)flagTable.stepCount++;
                        GameManager.getInstance().canFlee = false;
                     }
                     break;
                  case 3:
                        // pushElapsed grows by pathSpeed each tick. Example: pushDistance 30 at speed
                        // 4 ends on the 8th tick after 32 pixels, and that last offset is still
                        // applied below.
                        pushElapsed+=pathSpeed;
                        // Finishing the push clears GameManager.canRevive.
                        if(pushElapsed>=pushDistance){
                              pushElapsed = 0;
                              pushDistance=0;
                              moving=0;
                              moveMode=0;
                              if(flagTable.recording)flagTable.stepCount++;
                              GameManager.getInstance().canRevive = false;
                        }
                     break;
         }
         if(offsetX != 0 || offsetY != 0){
               x += offsetX;
               y += offsetY;
               offsetX = 0;
               offsetY = 0;
            }
         // During a non-repeating push the sprite is not advanced, so the standing pose stays
         // fixed.
         if(sprite!=null)if(!(moveMode == 3 && !pushRepeat))sprite.advance(frame);
      }else if(moving == 0){
         // While animating, or when aniId is 2, the pose is written to level.player.frame, even
         // when this actor is not the player. Each aniId has a block of four frames ordered down,
         // up, left and right, like the idle frames. For example, aniId 1 while the player faces
         // left gives 14.
         if(!animating && aniId!=2){
            switch(facing){
               case 1:
                  frame = 1;
                  break;
               case 2:
                  frame = 0;
                  break;
               case 3:
                  frame = 2;
                  break;
               case 4:
                  frame = 3;
                  break;
            }
         }else{        
            switch(level.player.facing){  
                   case 1:
                         switch(aniId){
                            case 0:
                               level.player.frame=9;
                               break;
                            case 1:
                               level.player.frame=13;
                               break;
                            case 2:
                               level.player.frame=17;
                               break;
                            case 3:
                               level.player.frame=25;
                               break;
                      }
                        break;
                     case 2:
                              switch(aniId){
                                 case 0:
                                    level.player.frame=8;
                                    break;
                                 case 1:
                                    level.player.frame=12;
                                    break;
                                 case 2:
                                    level.player.frame=16;
                                    break;
                                case 3:
                                    level.player.frame=24;
                                    break;
                              }
                        break;
                     case 3:
                        switch(aniId){
                              case 0:
                                 level.player.frame=10;
                                 break;
                              case 1:
                                 level.player.frame=14;
                                 break;
                              case 2:
                                 level.player.frame=18;
                                 break;
                             case 3:
                                 level.player.frame=26;
                                 break;
                           }
                        break;
                     case 4:
                        switch(aniId){
                              case 0:
                                 level.player.frame=11;
                                 break;
                              case 1:
                                 level.player.frame=15;
                                 break;
                              case 2:
                                 level.player.frame=19;
                                 break;
                             case 3:
                                 level.player.frame=27;
                                 break;
                           }
                        break;
                  }
         }
         // When the animation has finished waitTicks times it ends. Unless aniId is 2, the sprite
         // is restarted at play 0 and the frame returns to defaultFrame. showStatus is cleared
         // either way. sprite must be non-null while animating.
         if(animating)if(sprite.isFinished(frame)){
            waitTicks--;
            if(waitTicks<=0){
               if(flagTable.recording)flagTable.stepCount++;
               if(aniId!=2){
               sprite.play(frame,0);
                  frame = defaultFrame;
               }
               GameManager.getInstance().showStatus = false;
               animating = false;
               waitTicks = 0;
            }
         }  // 判断是否动画完毕
         if(sprite != null)sprite.advance(frame);
      }else if(moving == 2){                     
      }
      // Any interactive actor in state 0 drives the camera, except while the level is loading or
      // transitioning.
      if(interactive && !level.loading && !level.transitioning){
         level.playerX = x;
         level.playerY = y;
         level.tileMap.scrollTo(x, y);
      }
   }
   
   /**
    * action is the runAction action, so 3 means a push. With animateMove false, frame 0 is forced
    * whatever the facing. Standing frames are 1 up, 0 down, 2 left and 3 right; walking frames are
    * 5, 4, 6 and 7.
    */
   public void refreshFrame(int action){
      if(animateMove){
         if(moving == 1){
            switch(facing){
               case 1:
                  frame = 5;
                  break;
               case 2:
                  frame = 4;
                  break;
               case 3:
                  frame = 6;
                  break;
               case 4:
                  frame = 7;
                  break;
            }
         }
         else if(moving == 0){
            switch(facing){
               case 1:
                  frame = 1;
                  break;
               case 2:
                  frame = 0;
                  break;
               case 3:
                  frame = 2;
                  break;
               case 4:
                  frame = 3;
                  break;
            }
         }
         // The push check runs after the moving check, so a non-repeating push shows the standing
         // frame even while moving is 1.
         if(action == 3)
         {
            switch(facing){
               case 1:
                  if(!pushRepeat)
                  frame = 1;
                  break;
               case 2:
                  if(!pushRepeat)
                  frame = 0;
                  break;
               case 3:
                  if(!pushRepeat)
                  frame = 2;
                  break;
               case 4:
                  if(!pushRepeat)
                  frame = 3;
                  break;
            }
         }
      }else{
         frame = 0;
      }
      if(sprite != null)sprite.advance(frame);
   }

   // 自动行走：按行为类型游荡、追随或被推动
   private void updateWander(){
      if(state==4)return;
      if(state != 3){
            // Behavior 0 moves on only when flagTable.faceState is 13, and it sets faceState to
            // -1, so each such signal is used once.
            if(behavior == 0){
               if(flagTable.faceState != 13)return;
               flagTable.faceState = -1;
            }else if(behavior == 7){
               moving = 1;
               if(pushing){
                  moveSpeed = 2;
                  checkTriggers(false);
               }else{
                  moveSpeed = 0;
               }
            }
            if (behavior == 1) {
               moving = 0;
            } else if (behavior == 2) {
               moveSpeed = 2;
               moving = turnStep;
               setDirection(dirH);
            } else if (behavior == 3) {
               // chaseBoost is written later in this same tick by chasePlayer, so the speed
               // used here comes from the previous tick: 2 normally, 4 if the player stood inside
               // chaseBox last tick.
               moveSpeed = chaseBoost + 2;
               moving = turnStep;
               setDirection(dirH);
            } else if (behavior == 4) {
               frame = 0;
               moveSpeed = chaseBoost + 2;
               moving = turnStep;
               setDirection(dirH);
            } else if (behavior == 6) {
               moveSpeed = 2;
               frame = 0;
               moving = turnStep;
               setDirection(dirX);
            } else if (behavior == 5) {
               frame = 0;
               moveSpeed = 2;
               moving = turnStep;
               setDirection(dirY);
            }
            if(moving == 1){
               switch(facing){
                  case 1:
                     frame = 5;
                     offsetY = -moveSpeed;
                     break;
                  case 2:
                     frame = 4;
                     offsetY = moveSpeed;
                     break;
                  case 3:
                     frame = 6;
                     offsetX = -moveSpeed;
                     break;
                  case 4:
                     frame = 7;
                     offsetX = moveSpeed;
                     break;
                }
                // A pushed step also checks other actors, and then the push is dropped, so the
                // actor moves only on ticks when the pusher touches it again.
                if(pushing){
                  checkActorCollisions(false);
                  pushing  = false;
                }
            }else if(moving == 0){
                switch(facing){
                  case 1:
                     frame = 1;
                     break;
                  case 2:
                     frame = 0;
                     break;
                  case 3:
                     frame = 2;
                     break;
                  case 4:
                     frame = 3;
                     break;
                }
            }
            if(!scriptRunning){
            // 每80帧随机换一次方向
            if(moving != 0 && GameEngine.getInstance().getTick() % 80 == 0){
                  if(behavior == 6){
                    dirX = randomRange(3, 2);
                  }else if(behavior == 5){
                    dirY = randomRange(1, 2);
                  }else{
                    dirH = randomRange(1, 4);
                  }
                 idleWander = false;
            }
            // turnTimer is tested and then decremented. From 20 the actor is held for 20 ticks and
            // walks again on the 21st, and the timer is set back to 20. The first halt uses the
            // starting value of 10. moving picks up turnStep on the next tick.
            if(!idleWander){
               if(turnTimer-- > 0)
               turnStep = 0;
               else{
               turnStep = 1;
               idleWander = true;
               turnTimer = 20;
               }
            }
              }
            // For chasers, chasePlayer runs after this tick's direction is set, so its dirH and
            // chaseBoost take effect on the next tick.
            if(behavior == 3 || behavior == 4)chasePlayer();
            // bounceOffEdge is skipped when a tile hit is found first. Behaviors 6 and 5 switch
            // between their two directions, and the others draw a random facing that can be the
            // same as before.
            if (resolveCollision(true) || bounceOffEdge()) {
               if (behavior == 6) {
                  toggle = !toggle;
                  if (toggle) dirX = 4;
                  else dirX = 3;
               } else if (behavior == 5) {
                  toggle = !toggle;
                  if (toggle) dirY = 1;
                  else dirY = 2;
               } else {
                  //当检测到障碍物或边界后调头
                     dirH = randomRange(1, 4);
               }
               idleWander = false;
            }
            if(behavior == 2 || behavior == 6 || behavior == 5)steerAroundTarget();
            if(offsetX != 0 || offsetY != 0){
               x += offsetX;
               y += offsetY;
               offsetX = 0;
               offsetY = 0;
            }
         }
        // Behaviors 4 and 7 show frame 0 whatever walking frame was chosen above.
        if(behavior == 4 || behavior == 7)frame = 0;
        if(animating)if(sprite.isFinished(frame)){
            waitTicks--;
            if(waitTicks<=0){
               if(flagTable.recording)flagTable.stepCount++;
               frame = defaultFrame;
               GameManager.getInstance().showStatus = false;
               animating = false;
               waitTicks = 0;
            }
         }
         if(sprite != null){
            // While the menu is shown the sprite is not advanced, so the animation freezes on the
            // current frame.
            if(GameManager.getInstance().showMenu)return;
            sprite.advance(frame);
         }
   }
   
   // 播放指定动画，ani 为 -1 时不处理
   public void playAnimation(int ani, int time){
      GameEngine.getInstance().log("aniId="+ani);
       aniId = ani;
      if(ani != -1){
         waitTicks = time;
         animating=true;
         sprite.play(ani, 0);
         GameManager.getInstance().showStatus=true;
      }
   }

   private void updateFollow(){
      // Jumping steps tileScale per tick out from the player's position until the x distance
      // reaches |offsetTargetX|, then does y, then faces finalFacing. Example: with a step of 8,
      // offsetTargetX -24 takes three steps left. Chasing moves up to 2 pixels per tick toward the
      // live player position, x first, and on arrival hides the actor and snaps it onto the player.
      if(jumping){
         // Distances are measured from the player's live position, so a player who moves during
         // the jump shifts where it ends.
         if(Math.abs(level.player.x - x) < Math.abs(offsetTargetX)){
            moving = 1;
            if(offsetTargetX < 0){
               setDirection(DIR_LEFT);
               x -= GameConfig.tileScale;
            }
            else{
               setDirection(DIR_RIGHT);
               x += GameConfig.tileScale;
            }
         }
         else if(Math.abs(level.player.y - y) < Math.abs(offsetTargetY)){
            if(offsetTargetY < 0){
               moving = 1;
               setDirection(DIR_UP);
               y -= GameConfig.tileScale;
            }
            else{
               moving = 1;
               setDirection(DIR_DOWN);
               y += GameConfig.tileScale;
            }
         }
         else{
            moving = 0;
            setDirection(finalFacing);
            jumping = false;
         }
      }
      else if(chasing){
         // 向玩家位置靠拢，到达后隐藏
         if(Math.abs(level.player.x - x) > 0){
            moving = 1;
            
            if(level.player.x > x){
               setDirection(DIR_RIGHT);
               x += Math.min(2, level.player.x - x);
            }
            else{
               setDirection(DIR_LEFT);
               x -= Math.min(2, x - level.player.x);
            }
         }
         else if(Math.abs(level.player.y - y) > 0){
            
            if(level.player.y > y){
               moving = 1;
               setDirection(DIR_DOWN);
               y += Math.min(2, level.player.y - y);
            }
            else{
               moving = 1;
               setDirection(DIR_UP);
               y -= Math.min(2, y - level.player.y);
            }
         }
         else{
            chasing = false;
            moving = 0;
            visible = false;
            offsetTargetX = 0;
            offsetTargetY = 0;
            finalFacing = 0;
            x = level.player.x;
            y = level.player.y;
         }
      }

      if(moving == 1){
         switch(facing){
            case 1:
               frame = 5;
               break;
            case 2:
               frame = 4;
               break;
            case 3:
               frame = 6;
               break;
            case 4:
               frame = 7;
               break;
         }
      }
      else if(moving == 0){
         switch(facing){
            case 1:
               frame = 1;
               break;
            case 2:
               frame = 0;
               break;
            case 3:
               frame = 2;
               break;
            case 4:
               frame = 3;
               break;
         }
      }
      if(sprite != null)sprite.advance(frame);
   }
   
   /**
    * The parameters shadow the fields. The actor jumps to the player's position, and updateFollow
    * then walks it out to the x and y offsets before it faces z. The actor has to be in state 2
    * for update to run this.
    */
   public void moveTo(int x, int y, int z){
      jumping = true;
      this.x = level.player.x;
      this.y = level.player.y;
      offsetTargetX = x;
      offsetTargetY = y;
      finalFacing = z;
   }
   
   public void setFollowing(boolean follow){
      chasing = follow;
   }
   
   /**
    * Keeps the arrays it is given instead of copies, and both must be the same length. pathIndex
    * is not reset here; runAction resets it to 0 when a path completes. show is stored in
    * GameManager.mapLoaded, which runAction clears at the end.
    */
   public void setPath(int[] coords1, int[] coords2, int speed, boolean show, boolean animate){
      pathSteps  = coords1;
      pathLimits   = coords2;
      pathSpeed  = speed;
      animateMove = animate;
      GameManager.getInstance().mapLoaded = show;
      moveKind = 1;
   }
   
   /**
    * facing is the one taken on arrival. speed must be positive for runAction to reach the
    * target.
    */
   public void setTargetPath(int x2,int y2,int facing,int speed,boolean show,boolean animate){
      GameManager.getInstance().mapLoaded = show;
      targetX=x2;
      targetY=y2;
      arrivalFacing=facing;
      pathSpeed=speed;
      animateMove=animate;
      moveKind=2;
   }
   
   /**
    * Moves x or y directly by pathSpeed along pushDir, with no collision checks. runAction's push
    * uses it; moveAlongPath uses the staged applyPushOffset.
    */
   public void stepOnce() {
      switch (pushDir) {
         case 1:
            y -= pathSpeed;
            break;
         case 2:
            y += pathSpeed;
            break;
         case 3:
            x -= pathSpeed;
            break;
         case 4:
            x += pathSpeed;
            break;
      }
   }
   
   /**
    * Sets only the offset on pushDir's axis, and a pushDir outside 1 to 4 leaves both offsets
    * unchanged.
    */
   public void applyPushOffset(){
      switch(pushDir){
         case 1:
            offsetY=-pathSpeed;
         break;
         case 2:
            offsetY=pathSpeed;
         break;
         case 3:
            offsetX=-pathSpeed;
         break;
         case 4:
            offsetX=pathSpeed;
         break;
      }
   }
   
   /**
    * facing is the one taken, direction the displacement, speed the pixels per tick, and
    * distance the total distance before the push ends.
    */
   public void setPushMove(int facing,int distance,int speed,int direction,boolean repeat,boolean show,boolean animate){
      GameManager.getInstance().mapLoaded = show;
      pushFacing = facing;
      pushDistance = distance;
      pathSpeed = speed;
      pushDir = (byte)direction;
      pushRepeat = repeat;
      animateMove = animate;
      moveKind = 3;
   }

      /**
       * The scripted move for state 3: 1 walks the path legs, 2 walks to the target, and 3 pushes.
       * Finishing sets state to 1 so update moves on to updateWander, and the actor walks on if
       * its behavior is 2 and stands otherwise.
       */
      public void runAction(int action){
      if(this != null){
         switch(action){
            case 1:
               // Legs move and snap the same way as in moveAlongPath mode 1. On completion
               // pathIndex is already past the end, so the final facing is taken from the last
               // leg, pathIndex - 1.
               setDirection(this.pathSteps[this.pathIndex]);
               switch(this.facing){
                  case 1:
                     if(this.y > this.pathLimits[this.pathIndex]) {
                        moving=1;
                        this.y -= this.pathSpeed;
                     } else {
                        this.y = this.pathLimits[this.pathIndex];
                        this.pathIndex++;
                     }
                     break;
                  case 2:
                     if(this.y < this.pathLimits[this.pathIndex]) {
                        moving=1;
                        this.y += this.pathSpeed;
                     } else {
                        this.y = this.pathLimits[this.pathIndex];
                        this.pathIndex++;
                     }
                     break;
                  case 3:
                     if(this.x > this.pathLimits[this.pathIndex]) {
                        moving=1;
                        this.x -= this.pathSpeed;
                     } else {
                        this.x = this.pathLimits[this.pathIndex];
                        this.pathIndex++;
                     }
                     break;
                  case 4:
                     if(this.x < this.pathLimits[this.pathIndex]) {
                        moving=1;
                        this.x += this.pathSpeed;
                     } else {
                        this.x = this.pathLimits[this.pathIndex];
                        this.pathIndex++;
                     }
                     break;
               }
               if(this.pathIndex > this.pathSteps.length - 1){
                  moving=0;
                  if(flagTable.recording)flagTable.stepCount++;
                  this.state = 1;
                  this.scriptRunning = false;
                  if(this.behavior == 2) this.turnStep = 1;
                  else{
                       this.turnStep = 0;
                       this.setDirection(this.pathSteps[this.pathIndex-1]);
                  }
                  this.pathIndex = 0;
                  GameManager.getInstance().showMap = false;
                  GameManager.getInstance().mapLoaded = false;
               }
               break;
            case 2:
               // Arrival is checked before moving, so the state change happens on the call after
               // the target is reached.
               if(x==targetX&&y==targetY){
                  moving=0;
                  setDirection(arrivalFacing);
                  if(flagTable.recording)flagTable.stepCount++;
                  this.state = 1;
                  this.scriptRunning = false;
                  if(this.behavior == 2) this.turnStep = 1;
                  else this.turnStep = 0;
                  this.pathIndex = 0;
                  GameManager.getInstance().showInventory = false;
                  GameManager.getInstance().mapLoaded = false;
                  break;
               }
               // x is clamped at the target and then y may move in the same call. For example, x
               // 98 heading for 100 at speed 4 becomes 100, and a y step follows at once.
               if(x<targetX){
                  moving=1;
                  setDirection(DIR_RIGHT);
                  x+=pathSpeed;
                  if(x>=targetX)x=targetX;
               }
               if(x==targetX&&y<targetY){
                  moving=1;
                  setDirection(DIR_DOWN);
                  y+=pathSpeed;
                  if(y>=targetY)y=targetY;
               }
               if(x>targetX){
                  moving=1;
                  setDirection(DIR_LEFT);
                  x-=pathSpeed;
                  if(x<=targetX)x=targetX;
               }
               if(x==targetX&&y>targetY){
                  moving=1;
                  setDirection(DIR_UP);
                  y-=pathSpeed;
                  if(y<=targetY)y=targetY;
               }
               break;
            case 3:
               // The end check comes before moving, so pushDistance 30 at speed 4 moves 8 steps (32
               // pixels), finishes on the 9th call and sets pathSpeed to 0.
               if(pushElapsed>=pushDistance){
                    pushElapsed=0;
                    pushDistance=0;
                    pathSpeed = 0;
                    // Each finished push decrements every tileFlags entry. Each entry that reaches
                    // 0 counts a step and clears pushMoving and mapLoaded. The array is dropped
                    // only when its last entry reaches 0.
                    if(GameManager.getInstance().tileFlags != null){
                       int length = GameManager.getInstance().tileFlags.length;
                       for(int i = 0; i < length; i++){
                          GameManager.getInstance().tileFlags[i]--;
                          if(GameManager.getInstance().tileFlags[i] == 0){
                             if(flagTable.recording)flagTable.stepCount++;
                             if(i == length-1)GameManager.getInstance().tileFlags = null;
                             GameManager.getInstance().pushMoving = false;
                             GameManager.getInstance().mapLoaded = false;
                          }
                       }
                    }
                    if(this.behavior == 2) this.turnStep = 1;
                    else this.turnStep = 0;
                    this.state = 1;
                    break;
              } 
               setDirection(pushFacing);
               moving=1;
               stepOnce();
               pushElapsed+=pathSpeed;
               break;
         }
         // Runs on every call, including the one that finishes, so the frame follows the final
         // moving value.
         refreshFrame(action);
      }
   }

}
