/*
 * A pipe-puzzle cell holding a screen position, a pipeType and a watered flag. pipeType selects
 * one of two shared base images and a transform, and watered swaps in the wet variant of that
 * image. The images are static and loaded by loadImages, which has to run before drawNode. The
 * from/to row and column fields start at -1, outside any grid index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PipeNode {
    int posX,posY;
    //marker
    boolean marked=false;
    int fromRow=-1;
    int fromCol=-1;
    int toRow=-1;
    int toCol=-1;
    
    int pipeType;
    
    /**
     * Shared by every node, so each image is loaded once for all cells.
     */
    static Image pipe9Image;
    static Image pipe3Image;
    
    //wet pipes
    static Image wetPipe9Image;
    static Image wetPipe3Image;
    
    static Image backgroundImage;
    boolean visible=true;
    boolean watered=false;
    public PipeNode(int posX, int posY,int pipeType) {
        this.posX=posX;
        this.posY=posY;
        this.pipeType=pipeType;
        
    }
    /**
     * Each image loads only while its field is null, so repeat calls reuse what is already loaded.
     * All loads share one try, so the first failure skips the rest and is only printed.
     */
    public static void loadImages(){
        try {
            if(backgroundImage==null)
                backgroundImage=Image.createImage("/PipePuzzle_bg.png");
            
            if(pipe9Image==null)
                pipe9Image = Image.createImage("/p9.png");
         
            if(pipe3Image==null)
                pipe3Image = Image.createImage("/p3.png");
            if(wetPipe9Image==null)
                wetPipe9Image = Image.createImage("/pw9.png");
         
            if(wetPipe3Image==null)
                wetPipe3Image = Image.createImage("/pw3.png");
        }
        catch(Exception ex){
            System.out.println("in error"+ex);
        }
    }
    /**
     * Types 9 and 3 draw their image unchanged. Types 1, 2 and 4 transform the top-left 28×28 of
     * the type 3 image, and type 8 transforms the type 9 image. Any other type draws nothing.
     */
    public void drawNode(Graphics g){
        try{
            switch(pipeType){
                case 9:
                    if(watered)                    
                        g.drawImage(wetPipe9Image,posX,posY,0);
                    else
                       g.drawImage(pipe9Image,posX,posY,0); 
                    break;
                case 3:
                    if(watered)             
                        g.drawImage(wetPipe3Image,posX,posY,0);
                    else
                       g.drawImage(pipe3Image,posX,posY,0); 
                    break;
                case 1:
                    if(watered)
                        g.drawRegion(wetPipe3Image,0,0,28,28,Sprite.TRANS_ROT180,posX,posY,0);
                    else
                       g.drawRegion(pipe3Image,0,0,28,28,Sprite.TRANS_ROT180,posX,posY,0);   
                    break;
                case 2:
                    if(watered)
                        g.drawRegion(wetPipe3Image,0,0,28,28,Sprite.TRANS_MIRROR_ROT180,posX,posY,0);
                    else
                       g.drawRegion(pipe3Image,0,0,28,28,Sprite.TRANS_MIRROR_ROT180,posX,posY,0);   
                    break;
                case 4:
                    if(watered)
                        g.drawRegion(wetPipe3Image,0,0,28,28,Sprite.TRANS_MIRROR,posX,posY,0);
                    else
                       g.drawRegion(pipe3Image,0,0,28,28,Sprite.TRANS_MIRROR,posX,posY,0); 
                    break;
                case 8:
                    if(watered)
                        g.drawRegion(wetPipe9Image,0,0,28,28,Sprite.TRANS_MIRROR_ROT270,posX,posY,0);
                    else
                       g.drawRegion(pipe9Image,0,0,28,28,Sprite.TRANS_MIRROR_ROT270,posX,posY,0); 
                    break;
            
            }
        }
        catch(Exception ex){
            // Drawing errors, such as images not yet loaded, are printed and the frame continues.
            System.out.println("err in node draw>>>"+ex);
        }
        
    }
}
