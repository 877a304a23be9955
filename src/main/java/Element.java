/*
 * Game-world elements that are both drawn and moved by a single per-frame call. drawElement
 * switches on elementType to draw crops from the canvas sprite sheets and advance that type's
 * motion state, such as frame, extentX/extentY, offsetX and fallSpeed. It then marks some types
 * finished when they leave the view and calls checkCollision, which tests the element's current
 * box against canvas.hero. A hit lowers canvas.health or zeroes it, and sets hero.damaged.
 * Elements share state with GameCanvas (health, hero, tileMap, randomVariant, stageTime) and with
 * Enemy (images, reachedGoal), so each drawElement call is exactly one simulation step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Element {
    /**
     * Source of the sprite sheets, tileSize, groundY, the tile map, the hero and the health
     * counter.
     */
    private GameCanvas canvas;
    /**
     * Anchor of the element; type 2 moves posY as it falls and type 0 moves it down 6 px per call
     * in stage 2.
     */
    public int posX,posY;
    /**
     * Used for the inView cull and as the hit box of types 0, 3, 6, 7 and 8.
     */
    public int hitWidth,hitHeight;
    /**
     * Narrowed to byte in the constructor, so values outside -128..127 wrap; it is the per-call
     * step of extentX (types 3, 10) and offsetX (type 4).
     */
    public byte speedX;
    /**
     * Per-call step: gravity for type 2 (capped at 20), forced to 8 or 10 by type 9, the vertical
     * step of type 10 and the swing step of type 12.
     */
    public byte fallSpeed;
    /**
     * Type 11 uses 1 to count frames up and any other value to count down; type 0 counts calls
     * spent in stage 2.
     */
    public byte timer;
    /**
     * Type 0 progress 0, 1, 2, advanced by checkCollision.
     */
    public byte stage;
    public byte elementType;
    /**
     * Set when a one-shot animation ends, a fall passes groundY, type 0 spends more than 5 calls
     * in stage 2, or a culled type leaves the view.
     */
    public boolean finished;
    /**
     * returning drives the out-and-back of types 3 and 9; together with the next three flags it
     * sequences the four legs of the type 10 loop.
     */
    private boolean returning;
    private boolean rising;
    private boolean sinking;
    private boolean retreating;
    
    /**
     * Starts at 6 (24/4); the swinging part of types 4 and 12 is drawn offsetX pixels from the
     * anchor.
     */
    public int offsetX=24/4;
    private boolean swingBack;
    /**
     * Tile cell that type 0 overwrites with '.' when it finishes.
     */
    int gridCol,gridRow;
    
    public byte frame=0,animTick=0;
    
    public boolean marked;
    
    /**
     * Both start at 48; type 10 uses them as x/y offsets, type 9 uses extentX as drop length and
     * type 3 uses it as the beam end offset.
     */
    public int extentX=24*2;
    public int extentY=24*2;
    
    /**
     * Every numeric field except the positions, sizes and grid cell is cast to byte.
     */
    public Element(int posX, int posY, int hitWidth, int hitHeight, int speedX, 
            int fallSpeed, boolean finished,int elementType,int gridCol,int gridRow,GameCanvas canvas) {
        this.canvas = canvas;
        this.posX = posX;
        this.posY = posY;
        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
        this.speedX = (byte) speedX;
        this.fallSpeed = (byte) fallSpeed;
        this.finished = finished;
        this.gridCol=gridCol;
        this.gridRow=gridRow;
        this.elementType=(byte) elementType;
        // Type 11 starts on a random frame so several instances are out of step with one another.
        if(elementType==11)
            frame=(byte)GameCanvas.randomBetween(0,15);
        
    }
    /**
     * Draws one frame and advances the element, then applies the view cull, then runs collision
     * against the new position. Any exception inside the switch is printed and swallowed, so
     * collision still runs for that frame.
     */
    public void drawElement(Graphics g) {
        try{
            switch(elementType){
                    case 11:
                        // Frames 0 to 3 pick distinct crops; every frame from 4 to 15 reuses the
                        // largest crop.
                        switch(frame){

                            case 0:
                                canvas.drawSprite(g,posX+2,posY,canvas.hazardSheet,56,107,25,13);
                                break;
                            case 1:
                                canvas.drawSprite(g,posX-1,posY,canvas.hazardSheet,82,107,29,14);
                                break;
                            case 2:
                                canvas.drawSprite(g,posX-3,posY-1,canvas.hazardSheet,113,107,32,17);
                                break;
                            case 3:
                                canvas.drawSprite(g,posX-7,posY-1,canvas.hazardSheet,145,107,39,21);
                                break;
                            default:
                                canvas.drawSprite(g,posX-7,posY-1,canvas.hazardSheet,185,107,39,25);
                                break;
                        }
                        // animTick climbs 1..5 and only the fifth call moves the frame and resets
                        // it, so the frame changes every fifth call.
                        animTick++;
                        if(animTick>4){

                            // Ping-pongs the frame. timer starts at 0, so the first direction is
                            // down. Below 0 the frame jumps to 1 counting up; past 15 it clamps to
                            // 15 counting down. Example from frame 1: 0, then -1 becomes 1 with
                            // timer=1, then 2, 3 and so on.
                            if(timer==1){
                                frame++;
                                if(frame>15){
                                    timer=-1;
                                    frame=15;
                                }
                            }
                            else{
                                frame--;
                                if(frame<0){
                                    timer=1;
                                    frame=1;
                                }
                            }
                            animTick=0;
                        }
                        break;
                case 10:
                    // Re-picks one of two sprite rows on every call and stores the choice in the
                    // canvas-wide randomVariant field, which type 9 also writes.
                    canvas.randomVariant=(byte)GameCanvas.randomBetween(0, 1);
                    switch(canvas.randomVariant){
                        case 0:
                            canvas.drawSprite(g,posX+extentX,posY+extentY , Enemy.images[4],0, 0,19,14);
                            break;
                        case 1:
                            canvas.drawSprite(g,posX+extentX,posY+extentY , Enemy.images[4],0, 15,19,14);
                            break;
                    }
                        // Traces a rectangle in four legs. extentX grows by speedX to a bound,
                        // extentY grows by fallSpeed to 4 tiles, extentX shrinks below 1 tile, and
                        // extentY shrinks to tileSize+20. Clearing returning then restarts the
                        // first leg.
                        if(!returning){

                            extentX+=speedX;
                            if(GameCanvas.mode==3){
                                if(extentX>=canvas.tileSize*2){
                                    rising=true;
                                    returning=true;
                                }
                            }
                            else{
                                // Integer bound of 3⅓ tiles; with tileSize 24 it is 72+8=80,
                                // against 48 in mode 3.
                                if(extentX>=canvas.tileSize*3 + canvas.tileSize/3){
                                    rising=true;
                                    returning=true;
                                }
                            }  
                        }
                        // Set in the same call that ends the first leg, so the vertical step
                        // starts immediately.
                        if(rising){
                            extentY+=fallSpeed;
                            if(extentY>=canvas.tileSize*4) {
                                retreating=true;
                                rising=false;
                            }
                        }
                        if(retreating){
                            extentX-=speedX;
                            if(extentX < canvas.tileSize){
                                sinking=true;
                                retreating=false;
                            }
                        }
                        if(sinking){
                            extentY-=fallSpeed;
                            if(extentY <= canvas.tileSize+20) {
                                sinking=false;
                                returning=false;
                            }
                        }
                        break;
                case 9:
                    
                    // Same random two-row flicker as type 10; extentX is used here as the vertical
                    // drop below posY.
                    canvas.randomVariant=(byte)GameCanvas.randomBetween(0, 1);
                    switch(canvas.randomVariant){
                        case 0:
                            canvas.drawSprite(g,posX,posY+extentX , Enemy.images[4],0, 0,19,14);
                            break;
                        case 1:
                            canvas.drawSprite(g,posX,posY+extentX , Enemy.images[4],0, 15,19,14);
                            break;
                    }
                    // A grey string joins the anchor to the sprite and starts 8 px higher in mode
                    // 3.
                    g.setColor(128, 128, 128);
                    if(GameCanvas.mode==3)
                        g.drawLine(posX+9,posY-8,  posX+9, posY+extentX);
                    else
                        g.drawLine(posX+9,posY,  posX+9, posY+extentX);
                    
                    // Descends 8 px per call below 2 tiles and 10 px from 2 to 5 tiles; both
                    // checks can fire in one call (extentX 40 becomes 48, then 58). Past 5 tiles
                    // it rises at the last fallSpeed.
                    if(!returning){

                        if(extentX<canvas.tileSize*2){
                            fallSpeed=8;
                            extentX+=fallSpeed;
                        }

                        if(extentX>=canvas.tileSize*2 && extentX<=canvas.tileSize*5){
                            fallSpeed=10;
                            extentX+=fallSpeed;
                        }
                        if(extentX>=canvas.tileSize*5)
                             returning=true;
                    }
                    if(returning){
                        extentX-=fallSpeed;
                        // With tileSize 24 the rise stops at -6+10 = 4 px.
                        if(extentX <= -canvas.tileSize/4+10) 
                            returning=false;
                    }
                    break;
                case 8:
                    //bluQuad
                    canvas.drawSprite(g,posX,posY , canvas.elementSheet,216, 23,22,16);
                    g.setColor(0,0,255);
                    // The three coloured beams switch on a stageTime window: blue after 18, green
                    // strictly between 12 and 30, red strictly between 6 and 24. checkCollision
                    // uses the same windows.
                    if(canvas.stageTime()>18)
                        g.drawLine(posX+10,posY+10,  posX+10, posY+canvas.tileSize*6);
                    break;
                case 7:
                    //grnQuad
                    canvas.drawSprite(g,posX,posY , canvas.elementSheet,216, 23,22,16);
                    g.setColor(0,255,0);
                    if(canvas.stageTime()>12 && canvas.stageTime()<30)
                        g.drawLine(posX+10,posY+10,  posX+10, posY+canvas.tileSize*6);
                    break;
                case 6:
                    //redQuad
                    canvas.drawSprite(g,posX,posY , canvas.elementSheet,216, 23,22,16);
                    g.setColor(255,0,0);
                    if(canvas.stageTime()>6 && canvas.stageTime()<24){
                        g.drawLine(posX+10,posY+10,  posX+10, posY+canvas.tileSize*6);
                    }
                    break;
                case 5:
                    // Five frames, 27 px apart, are drawn only in mode 2, but the frame counter
                    // advances in every mode.
                    if(GameCanvas.mode==2)
                        canvas.drawSprite(g,posX,posY+30, Enemy.images[2],frame*27, 0,28,32);
                    frame++;
                    if(frame>4){
                        finished=true;
                        // When Enemy.reachedGoal is set as this animation ends, health drops to 0
                        // and the flag is cleared so it fires once.
                        if(Enemy.reachedGoal){
                            canvas.health=0;
                            Enemy.reachedGoal=false;
                        }
                    }
                    break;
                case 4:
                        
                    canvas.drawSprite(g,posX,posY , canvas.hazardSheet,0,38,48,10);
                    // Incrementing before the switch alternates two crops: frame 0 becomes 1 (x
                    // 152), then 2 hits the default (x 133) and resets to 0.
                    frame++;
                    switch(frame){
                        case 0:
                            canvas.drawSprite(g,posX+offsetX,posY-5 , canvas.hazardSheet,136-3,0,19,18);
                            break;
                        case 1:
                            canvas.drawSprite(g,posX+offsetX,posY-5 , canvas.hazardSheet,155-3,0,19,18);
                            break;
                        default:
                            canvas.drawSprite(g,posX+offsetX,posY-5 , canvas.hazardSheet,136-3,0,19,18);
                            frame=0;
                            break;
                    }
                    // offsetX swings by speedX between -tileSize/4+1 and tileSize*2-9. With
                    // tileSize 24 that is -5 to 39.
                    if(!swingBack){
                        if(offsetX<canvas.tileSize*2 - 9)
                            offsetX+=speedX;
                        if(offsetX >= canvas.tileSize*2 - 9)
                            swingBack=true;
                    }
                    if(swingBack){
                        offsetX-=speedX;
                        if(offsetX<=-canvas.tileSize/4+1)
                            swingBack=false;
                    }
                    break;
                case 3:
                    //forward and back
                    canvas.drawSprite(g,posX,posY , canvas.elementSheet,216, 23,22,16);
                    g.setColor(255,0,0);
                    // The beam runs from the emitter to posX+extentX, five tiles down, and is
                    // neither drawn nor harmful while the canvas trail is hidden or blocked.
                    if(!canvas.trailHidden && !canvas.trailBlocked)
                        g.drawLine(posX+10,posY+10,  posX+extentX, posY+canvas.tileSize*5);
                    // extentX ping-pongs by speedX between 3 tiles right and -2 tiles.
                    if(!returning){
                        if(extentX<canvas.tileSize*3)
                            extentX+=speedX;
                        if(extentX >= canvas.tileSize*3)
                            returning=true;
                    }
                    if(returning){
                        extentX-=speedX;
                        if(extentX<=-canvas.tileSize*2)
                            returning=false;
                    }
                    break;
                case 2:
                    //fall down
                    canvas.drawSprite(g,posX,posY , canvas.coinSheet,79,0,24,24);
                    // Accelerates by 1 per call up to 20 px, then stops once below groundY.
                    if(fallSpeed<20)
                        fallSpeed++;
                    posY+=fallSpeed;
                    finished = posY>canvas.groundY;
                    break;                    
                case 1:
                    // Puff sheet cells are 42 px wide; the fifth frame (4) is the last one drawn
                    // before finishing.
                    canvas.drawSprite(g,posX,posY , canvas.puffSheet,frame*42,0,42,38);
                    frame++;
                    if(frame>4)
                        finished=true;
                    break;
                case 0:
                    // Each stage is drawn as a left half at posX-24 plus its mirror at
                    // posX+tileSize/2. Mode 5 uses a larger crop per stage; other modes reuse one
                    // 24×24 crop.
                    switch(stage){
                        case 0:
                            if(GameCanvas.mode==5){
                                canvas.drawSprite(g,posX-2*12,posY-7  , canvas.elementSheet,64,0,48,39);
                                g.drawRegion(canvas.elementSheet,64,0,48,39,Sprite.TRANS_MIRROR,posX+canvas.tileSize/2,posY-7,0);
                            }
                            else{
                                canvas.drawSprite(g,posX-2*12,posY-7  , canvas.elementSheet,83,50,24,24);
                                g.drawRegion(canvas.elementSheet,83,50,24,24,Sprite.TRANS_MIRROR,posX+canvas.tileSize/2,posY-7,0);
                            }
                            break;
                        case 1:
                            if(GameCanvas.mode==5){
                                canvas.drawSprite(g,posX-2*12,posY-7  , canvas.elementSheet,112,0,48,39);
                                g.drawRegion(canvas.elementSheet,112,0,48,39,Sprite.TRANS_MIRROR,posX+canvas.tileSize/2,posY-7,0);
                            }
                            else{
                                canvas.drawSprite(g,posX-2*12,posY-7  , canvas.elementSheet,83,50,24,24);
                                g.drawRegion(canvas.elementSheet,83,50,24,24,Sprite.TRANS_MIRROR,posX+canvas.tileSize/2,posY-7,0);
                            }
                            break;
                        case 2:
                            posY+=6;                            
                            if(GameCanvas.mode==5){
                                canvas.drawSprite(g,posX-2*12,posY-7  , canvas.elementSheet,161,0,52,43);
                                g.drawRegion(canvas.elementSheet,161,0,52,43,Sprite.TRANS_MIRROR,posX+canvas.tileSize/2,posY-7,0);
                            }
                            else{
                                canvas.drawSprite(g,posX-2*12,posY-7  , canvas.elementSheet,83,50,24,24);
                                g.drawRegion(canvas.elementSheet,83,50,24,24,Sprite.TRANS_MIRROR,posX+canvas.tileSize/2,posY-7,0);
                            }
                            // Stage 2 lasts 6 calls (timer 1 to 6), moving posY down 36 px in all,
                            // then removes its tile from the map.
                            timer++;
                            finished = timer>5;
                            if(finished){
                                canvas.tileMap[gridRow][gridCol]='.';
                            }
                            
                            break;
                    }
                    break;
                case 12:
                    //cbat
                    g.drawRegion(canvas.hazardSheet,0,38,48,10,Sprite.TRANS_MIRROR_ROT270 ,posX,posY,0);
                    frame++;
                    switch(frame){
                        case 0:
                            g.drawRegion(canvas.hazardSheet,133,0,19,18,Sprite.TRANS_MIRROR ,posX-5,(posY+offsetX),0);
                            break;
                        case 1:
                            g.drawRegion(canvas.hazardSheet,152,0,19,18,Sprite.TRANS_MIRROR ,posX-5,(posY+offsetX),0);
                            break;
                        default:
                            g.drawRegion(canvas.hazardSheet,133,0,19,18,Sprite.TRANS_MIRROR ,posX-5,(posY+offsetX),0);
                            frame=0;
                            break;
                    }
                    // Swing step is fallSpeed, not speedX, between -tileSize/4 and tileSize*2-10.
                    if(!swingBack){
                        if(offsetX<canvas.tileSize*2 - 10)
                            offsetX+=fallSpeed;
                        if(offsetX >= canvas.tileSize*2 - 10)
                            swingBack=true;
                    }
                    if(swingBack){
                        offsetX-=fallSpeed;
                        if(offsetX<=-canvas.tileSize/4)
                            swingBack=false;
                    }
                    break;
                case 13:
                    if(GameCanvas.mode==2){
                        // Frames 1 to 3 have crops and are drawn in mode 2 only; frame 0 draws
                        // nothing.
                        switch(frame){
                            case 1:
                                canvas.drawSprite(g,posX,posY,Enemy.images[1],35,104,24,18);
                                break;
                            case 2:
                                canvas.drawSprite(g,posX,posY,Enemy.images[1],59,104,24,18);
                                break;
                            case 3:
                                canvas.drawSprite(g,posX,posY,Enemy.images[1],35,122,24,18);
                                break;
                        }
                    }
                    frame++;
                    if(frame>3)
                        finished=true;

                    break;

            }
        }
        catch(Exception ex){
            System.out.println("err in Elements draw "+elementType+" type>>"+ex);
        }
        // Types 1, 2, 5 and 13, and any type not handled above, finish once outside the view; the
        // listed types persist off-screen.
        if(elementType!=0 && elementType!=3 && elementType!=4 
                && elementType!=6 && elementType!=9 && elementType!=7 
                && elementType!=8 && elementType!=10 && elementType!=12
                && elementType!=11)
            if(!canvas.inView(posX, posY,hitWidth, hitHeight))
                finished=true;
        //check collision
        checkCollision();
    }
    /**
     * Each box follows the position drawn this frame. Contact with types 4, 9, 10 and 12 costs 2
     * health and sets hero.damaged, which blocks further hits from these types while it stays set.
     * Beams 3, 6, 7 and 8 set health to 0.
     */
    private void checkCollision(){
        try{
            switch(elementType){
                case 12:
                    //cbat
                    if(!finished && !canvas.hero.damaged){
                        // In hero state 30 only the lower half of the hero counts (yPos+height/2,
                        // height/2); otherwise the box starts 1 px below yPos at full height.
                        if(GameCanvas.intersects( posX+10,posY+offsetX,12,14, 
                canvas.hero.xPos,canvas.hero.yPos+(canvas.hero.state==30 ? canvas.hero.height/2 : 1),canvas.hero.width,canvas.hero.height / (canvas.hero.state==30 ? 2 : 1))){
                                canvas.health-=2;
                                canvas.hero.damaged=true;
                        }
                    }
                    break;
                case 10:
                    //bat
                    if(!finished && !canvas.hero.damaged){
                        if(GameCanvas.intersects( posX+extentX,posY+extentY,15,11, 
                canvas.hero.xPos,canvas.hero.yPos+(canvas.hero.state==30 ? canvas.hero.height/2 : 1),canvas.hero.width,canvas.hero.height / (canvas.hero.state==30 ? 2 : 1))){
                            //hurt
                            canvas.health-=2;
                            canvas.hero.damaged=true;
                        }
                    }
                    break;
                case 9:
                    //bat
                    if(!finished && !canvas.hero.damaged){
                        if(GameCanvas.intersects( posX,posY+extentX,15,11, 
                canvas.hero.xPos,canvas.hero.yPos,canvas.hero.width,canvas.hero.height + 2)){
                            //hurt
                            canvas.health-=2;
                            canvas.hero.damaged=true;
                        }
                    }
                    break;
                case 8:
                    if(!finished){
                        if(canvas.stageTime()>18)
                        if(GameCanvas.intersects(posX+10, posY+canvas.tileSize*4,hitWidth, hitHeight, 
                                    canvas.hero.xPos,canvas.hero.yPos,canvas.hero.width,canvas.hero.height + 2)){
                            canvas.health=0;
                        }
                    }
                    break;
                case 7:
                    if(!finished){
                        if(canvas.stageTime()>12 && canvas.stageTime()<30)
                            if(GameCanvas.intersects(posX+10, posY+canvas.tileSize*4,hitWidth, hitHeight, 
                                        canvas.hero.xPos,canvas.hero.yPos,canvas.hero.width,canvas.hero.height + 2)){
                                canvas.health=0;
                            }
                    }
                    break;
                case 6:
                    if(!finished){
                        if(canvas.stageTime()>6 && canvas.stageTime()<24){
                            if(GameCanvas.intersects(posX+10, posY+canvas.tileSize*4,hitWidth, hitHeight, 
                                        canvas.hero.xPos,canvas.hero.yPos,canvas.hero.width,canvas.hero.height + 2)){
                                canvas.health=0;
                            }
                        }
                    }
                    break;
                case 4:
                    if(!finished && !canvas.hero.damaged){
                        //barrel and hero interaction here
                        if(GameCanvas.intersects( posX+offsetX,posY+10,19,11, 
                                canvas.hero.xPos,canvas.hero.yPos+(canvas.hero.state==30 ? canvas.hero.height/2 : 1),canvas.hero.width,canvas.hero.height / (canvas.hero.state==30 ? 2 : 1))){
                            //hurt
                            canvas.health-=2;
                            canvas.hero.damaged=true;
                        }
                    }
                    break;
                case 3:
                    if(!finished){
                        if(!canvas.trailHidden && !canvas.trailBlocked)
                        if(GameCanvas.intersects(posX+extentX, posY+canvas.tileSize*4,hitWidth, hitHeight, 
                                            canvas.hero.xPos,canvas.hero.yPos,canvas.hero.width,canvas.hero.height + 2))
                            canvas.health=0;
                    
                    }
                    break;
                case 0:
                    // A stage-0/1 element advances one stage per overlapping call, only while
                    // playing and only when the player's speed magnitude is exactly 5.
                    if(stage<2 && canvas.playing)
                        if(Math.abs(canvas.playerSpeed)==5)
                        if(!finished)
                            if(GameCanvas.intersects(posX,posY,hitWidth, hitHeight, 
                                        canvas.hero.xPos,canvas.hero.yPos,canvas.hero.width,canvas.hero.height + 2))

                                if(stage<2)
                                    stage++;
                    break;
            }
        }
        catch(Exception ex){
            // Failures are printed with the element type and otherwise ignored.
            System.out.println("err in elements type "+elementType+" checkCollison>>"+ex);
        }
    }

}
