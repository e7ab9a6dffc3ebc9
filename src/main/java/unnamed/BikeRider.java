package unnamed;

import javax.microedition.lcdui.Graphics;

// The BikeRider class encapsulates the biker and bike. It draws all of the bike
// and rider related sprites and tracks the throttle and crash state.
public class BikeRider
{   
    public Sprite bikeSprite;
    public Sprite rearWheel;
    public Sprite frontWheel;
    
    public static final byte BIKE_W = 64;
    public static final byte BIKE_H = 64;

    public static final byte WHEEL_W = 22;
    public static final byte WHEEL_H = 22;
    
    public static final byte FRAME_DELAY_0 = 0;
    public static final byte FRAME_DELAY_1 = 1;
    public static final byte FRAME_DELAY_2 = 2;

    public static final byte POSE_FRAME_0 = 0;
    public static final byte POSE_FRAME_1 = 1;
    public static final byte POSE_FRAME_2 = 2;
    public static final byte POSE_FRAME_3 = 3;
    public static final byte POSE_FRAME_4 = 4;
    public static final byte POSE_FRAME_5 = 5;
    public static final byte POSE_FRAME_6 = 6;
    public static final byte POSE_FRAME_7 = 7;
    public static final byte POSE_FRAME_8 = 8;
    public static final byte POSE_FRAME_9 = 9;
    public static final byte POSE_FRAME_10 = 10;
    
    public byte pose;
    // index into the layout offsets
    public byte leanLevel;
    
    public int throttle;

    public int bikeFrame;
    public int rearWheelX;
    public int rearWheelY;
    public int frontWheelX;
    public int frontWheelY;
    
    public long crashX;
    public long crashY;
    public long crashSpeedX;
    public long crashSpeedY;
    public long crashTime;
    
    public int frontWheelBounce;
    
    public int bikeBounce;

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;    
    
    /**
     * accelerate stops adding once this is reached, but the last step of 6 can overshoot it by up
     * to 5.
     */
    public static final byte MAX_THROTTLE = 125;

    /**
     * The bike shows only frame 0 until a crash, while each wheel cycles frames 0 to 3.
     */
    public BikeRider()
    {
        // Load all the bike graphics
        GameResources.getInstance();
        
        bikeSprite = new Sprite("bike.png", BIKE_W, BIKE_H, FRAME_DELAY_1);
        bikeSprite.setFrameRange(POSE_FRAME_0, POSE_FRAME_0);
        
        rearWheel = new Sprite("wheelb.png", WHEEL_W, WHEEL_H, FRAME_DELAY_0);
        rearWheel.setFrameRange(POSE_FRAME_0, POSE_FRAME_3);
        
        frontWheel = new Sprite("wheelf.png", WHEEL_W, WHEEL_H, FRAME_DELAY_0);
        frontWheel.setFrameRange(POSE_FRAME_0, POSE_FRAME_3);
                
        reset();
    }
    
    /**
     * leanLevel 5 with pose 0 gives a bikeFrame of 0, the first layout case. Setting crashTime to 0
     * is what makes isCrashed false again.
     */
    public void reset()
    {
        pose = 0;
        leanLevel = 5;
        setPose(leanLevel, pose);
        
        throttle = 0;
        
        // one way or another, no longer crashed
        crashX = -1;
        crashY = -1;
        crashSpeedY = 0;
        crashSpeedX = 0;
        crashTime = 0;
        
        bikeBounce = 0;
        frontWheelBounce = 0; // no bouncing
    }
    
    public void paint(Graphics g, int screenX, int screenY, int bottomY)
    {
        boolean powered = true;
        if(throttle == 0)
            powered = false;
        else
        {
            // the frame delay determines the wheel rotation speed
            int frameDelay;
            // Higher throttle means a shorter frame delay, so the wheels spin faster. For example,
            // 80 gives 1 and 10 gives 4. At throttle 0 the previous delay is kept and the wheels
            // are drawn unpowered.
            if(throttle > 100)
                frameDelay = 0;
            else if(throttle > 75)
                frameDelay = 1;
            else if(throttle > 50)
                frameDelay = 2;
            else if(throttle > 25)
                frameDelay = 3;
            else
                frameDelay = 4;
            
            rearWheel.setFrameDelay((byte) frameDelay);
            frontWheel.setFrameDelay((byte) frameDelay);
        }
        
        if(!isCrashed())
        {
            rearWheel.drawLooping(g, screenX + rearWheelX, screenY + rearWheelY, powered);
            frontWheel.drawLooping(g, screenX + frontWheelX, screenY + frontWheelY + frontWheelBounce, powered);
            bikeSprite.drawFrame(g, bikeFrame, screenX, bottomY + bikeBounce);
        }
        else
        {
            // the front wheel flies off while the bike plays its crash frames
            bikeSprite.drawLooping(g, screenX, bottomY, false);
            // Crash motion advances once per draw call rather than per unit of time. The vertical
            // speed grows by gravity every frame, so the wheel rises and then falls.
            frontWheel.drawLooping(g, screenX + FixedPoint.toInt(crashX), screenY + FixedPoint.toInt(crashY), powered);
            crashX += crashSpeedX;
            crashY += crashSpeedY;
            crashSpeedY += BikeCanvas.gravity;
        }
    }
    
    // Sets the bike frame and the wheel offsets for the given lean level and pose
    public void setPose(byte leanLevel, byte pose)
    {
        this.leanLevel = leanLevel;
        this.pose = pose;
        
        // From index 0 the values fall by 6 from 27 to 3, then 0 at lean level 5, then rise by 6 to 30.
        byte leanFrames[] = {27, 21, 15,  9, 3, 0, 6, 12, 18, 24, 30};
        bikeFrame = leanFrames[this.leanLevel]; 
        
        bikeFrame += this.pose;
        
        switch(bikeFrame)
        {
            case 0:
            case 1:
            case 2:
                rearWheelX = 1; rearWheelY = 50; frontWheelX = 43; frontWheelY = 50;
                break;

            case 3:
            case 4:
            case 5:
                rearWheelX = 2; rearWheelY = 50; frontWheelX = 44; frontWheelY = 44;
                break;
                
            case 6:
            case 7:
            case 8:
                rearWheelX = 2; rearWheelY = 44; frontWheelX = 44; frontWheelY = 52;
                break;
                
            case 9:
                rearWheelX = 3; rearWheelY = 50; frontWheelX = 44; frontWheelY = 37;
                break;
                
            case 10:
            case 11:
                rearWheelX = 4; rearWheelY = 51; frontWheelX = 45; frontWheelY = 38;
                break;
                
            case 12:
            case 13:
                rearWheelX = 4; rearWheelY = 37; frontWheelX = 45; frontWheelY = 51;
                break;
                
            case 14:
                rearWheelX = -8; rearWheelY = 38; frontWheelX = 31; frontWheelY = 51;
                break;
                
            case 15:
                rearWheelX = 12; rearWheelY = 50; frontWheelX = 49; frontWheelY = 32;
                break;
                
            case 16:
                rearWheelX = 12; rearWheelY = 50; frontWheelX = 50; frontWheelY = 33;
                break;
                
            case 17:
                rearWheelX = 12; rearWheelY = 51; frontWheelX = 50; frontWheelY = 33;
                break;
                
            case 18:
            case 19:
                rearWheelX = -9; rearWheelY = 32; frontWheelX = 29; frontWheelY = 51;
                break;
                
            case 20:
                rearWheelX = -9; rearWheelY = 32; frontWheelX = 28; frontWheelY = 51;
                break;
                
            case 21:
                rearWheelX = 16; rearWheelY = 50; frontWheelX = 50; frontWheelY = 26;
                break;
                
            case 22:
                rearWheelX = 16; rearWheelY = 51; frontWheelX = 50; frontWheelY = 26;
                break;
                
            case 23:
                rearWheelX = 17; rearWheelY = 51; frontWheelX = 51; frontWheelY = 27;
                break;
                
            case 24:
            case 25:
            case 26:
                rearWheelX = -9; rearWheelY = 27; frontWheelX = 25; frontWheelY = 51;
                break;
                
            case 27:
                rearWheelX = 21; rearWheelY = 50; frontWheelX = 51; frontWheelY = 22;
                break;
                
            case 28:
                rearWheelX = 20; rearWheelY = 50; frontWheelX = 51; frontWheelY = 23;
                break;

            case 29:
                rearWheelX = 20; rearWheelY = 52; frontWheelX = 51; frontWheelY = 23;
                break;
                
            case 30:
            case 31:
            case 32:
                rearWheelX = -8; rearWheelY = 20; frontWheelX = 21; frontWheelY = 50;
                break;
        }
    }
    
    /**
     * The 11 and 22 are half and full WHEEL_W/WHEEL_H, so these must change if the wheel size
     * does.
     */
    public int getFrontWheelOffsetX() { return frontWheelX + 11; }
    public int getRearWheelOffsetX() { return rearWheelX + 11; }
    public int getRearWheelOffsetY() { return rearWheelY + 22; }
    public int getRearWheelRightX() { return rearWheelX + 22; }
    public int getFrontWheelOffsetY() { return frontWheelY + 22; }
    public int getFrontWheelRightX() { return frontWheelX + 22; }
    
    // raises the throttle, faster while gas is held
    public void accelerate(boolean gas)
    {
        // Without gas there is no upper check here.
        if(gas)
        {
            if(throttle < MAX_THROTTLE)
                throttle += 6;
        }
        else
            throttle++;
    }
    
    // lowers the throttle, faster while the brake is held
    public void brake(boolean hold)
    {
        // The clamp to 0 applies only when the brake is held.
        if(hold)
        {
            if(throttle > 0)
                throttle -= 8;
    
            if(throttle < 0)
                throttle = 0;
        }
        else
            throttle--;
    }
    
    // begins the crash sequence
    public void crash(byte direction, long velocityX, long velocityY)
    {
        // don't restart the crash if already crashed
        if(isCrashed() == true)
            return;
        
        GameResources rm = GameResources.getInstance();
        rm.playSound(GameResources.SOUND_UGH);
        
        // crash frames depend on the direction
        if(direction == 0)
            bikeSprite.setFrameRange((byte) 38, (byte) 41);
        else
            bikeSprite.setFrameRange((byte) 33, (byte) 37);
        
        crashX = FixedPoint.make(1, frontWheelX, 0);
        crashY = FixedPoint.make(1, frontWheelY, 0);
        
        // A negative Y speed sends the wheel up first, and the positive X speed sends it right.
        crashSpeedY = -500000;
        crashSpeedX = 500000;
        
        // A nonzero crashTime is what isCrashed tests, and it stays set until reset.
        crashTime = System.currentTimeMillis();
    }
    
    public boolean isCrashed()
    {
        if(crashTime != 0L)
            return true;
        else
            return false;
    }
    
    /**
     * The sprites are nulled after disposal, so paint must not be called again.
     */
    public void dispose()
    {
        bikeSprite.dispose();
        bikeSprite = null;
        rearWheel.dispose();
        rearWheel = null;
        frontWheel.dispose();
        frontWheel = null;
    }
}
