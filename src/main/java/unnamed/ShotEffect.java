/*
 * Animates one shot or effect around the screen centre, placed in polar form (distance, angle) and
 * turned into screen coordinates with FixedTrig. stop, startFlight and startTrail pick the state.
 * advance steps the frame and position once per call and falls back to STATE_IDLE or STATE_DONE.
 * drawEffect renders according to the state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShotEffect {

	public GameScreen		view		= null;
	public int				screenX		= 0;
	public int				screenY		= 0;
	/**
	 * Set to -1 by stop, so the first advance gives frame 0.
	 */
	public int				frame		= -1;


	public static int	STATE_IDLE		= 0;
	public static int	STATE_FLASH		= 1;
	public static int	STATE_PULSE		= 2;
	public static int	STATE_FLIGHT	= 3;
	public static int	STATE_HOMING	= 4;
	public static int	STATE_DONE		= 5;
	public static int	STATE_TRAIL		= 6;

	public int			state	= STATE_IDLE;
	public int			spriteIndex = 0;
	public SpriteSheet		flashSprite		= null;
	public SpriteSheet		flightSprite	= null;

	/**
	 * Radius from the screen centre; speed is added to it on each advance, and a negative speed
	 * moves inward.
	 */
	public int			distance 	= 0;
	public int			angle 	= 0;
	public int			speed	= 0;
	/**
	 * Added to angle on each advance so the path curves; only startFlight sets it, for outward
	 * shots above level 5.
	 */
	public int			turnSpeed	= 0;
	public int			iconIndex	= 0;


	public  ShotEffect(GameScreen level, SpriteSheet gfxBack, SpriteSheet gfxFront) {
		this.view = level;
		this.flashSprite = gfxBack;
		this.flightSprite = gfxFront;
	}




	public final boolean advance() {
		// Flash and pulse run frames 0 to 10 over 11 calls after stop, then go idle. Only frames
		// 0-8 are drawn, and only for the pulse.
		if ( this.state == STATE_FLASH || this.state == STATE_PULSE )
		{
			frame++;
			if ( frame > 9 ){
				state = STATE_IDLE;
			}
		}
		else if ( this.state == STATE_FLIGHT || state == STATE_HOMING )
		{
			// Flight frames alternate between 0 and 1.
			this.frame++;
			if ( this.frame > 1 )
				this.frame = 0;

			this.distance += this.speed;
			this.angle += this.turnSpeed;
			// FixedTrig turns (distance, -angle) into an offset from the screen centre.
			this.screenX = FixedTrig.mulSin( this.distance, - this.angle ) + this.view.screenWidth / 2;
			this.screenY = FixedTrig.mulCos( this.distance, - this.angle ) + this.view.screenHeight / 2;
			// A shot ends when it leaves the screen, or when it moves inward and distance drops
			// below 10. Homing ends in DONE, plain flight in IDLE.
			if ( this.screenX < 0 || this.screenX > this.view.screenWidth || this.screenY < 0 || this.screenY > this.view.screenHeight || ( this.speed < 0 && this.distance < 10 ) )
			{
				if ( this.state == STATE_HOMING )
				{
				this.state = STATE_DONE;
			}
				else
					this.state = STATE_IDLE;
			}
		}
		else if ( state == STATE_TRAIL ) {
			// A trail does not move; it ends once frame passes 2, which also resets frame to 0.
			frame++;
			if ( frame > 2 ){
				this.frame = 0;
				this.state = STATE_IDLE;
		}
	}
		return true;
	}



	public final void drawEffect(Graphics g)
    {
		// The nine pulse frames come from a grid four frames wide, column frame % 4 and row frame
		// / 4, centred on a 32-pixel cell. Example: frame 6 is column 2, row 1.
		if ( state == STATE_PULSE && flashSprite != null && ( frame < 9 && frame >= 0) )
        {
			int x = frame / 4;
			int y = frame % 4;
			flashSprite.drawCell( g, screenX - (32/2), screenY - (32/2), y, x );
		}
	
		if ( this.state == STATE_FLIGHT && this.flightSprite != null )
		{
			// Inward shots use row 1 of flightSprite, while outward ones are drawn by the view
			// with spriteIndex; both are offset 4 pixels to centre them.
			if ( this.speed < 0 )
				this.flightSprite.drawCell( g, this.screenX - 4, this.screenY - 4, this.frame, 1 );
			else
				this.view.drawFire( g, this.screenX - 4, this.screenY - 4, this.frame, this.spriteIndex );
		}

		if ( this.state == STATE_HOMING ) {
			this.view.drawBonuses( g, this.screenX - 4, this.screenY - 4, this.iconIndex );
		}
        else if ( this.state == STATE_TRAIL ) {
			// The trail is two segments along the shot's direction: a thick one from radius
			// distance - 12 to 14, and a thin bright one from distance - 10 to 8.
			int sx0 = FixedTrig.mulSin( this.distance - 10, - this.angle ) + this.view.screenWidth / 2;
			int sy0 = FixedTrig.mulCos( this.distance - 10, - this.angle ) + this.view.screenHeight / 2;

			int sx1 = FixedTrig.mulSin( this.distance - 12, - this.angle ) + this.view.screenWidth / 2;
			int sy1 = FixedTrig.mulCos( this.distance - 12, - this.angle ) + this.view.screenHeight / 2;

			int sx2 = FixedTrig.mulSin( 8, - this.angle ) + this.view.screenWidth / 2;
			int sy2 = FixedTrig.mulCos( 8, - this.angle ) + this.view.screenHeight / 2;

			int sx3 = FixedTrig.mulSin( 14, - this.angle ) + this.view.screenWidth / 2;
			int sy3 = FixedTrig.mulCos( 14, - this.angle ) + this.view.screenHeight / 2;

			// lines
			g.setClip( 0, 0, this.view.screenWidth, this.view.screenHeight );
			g.setColor(0x7b7bfd);

			// When sx0 falls on the centre column the segment is thickened with x offsets;
			// otherwise it is thickened with y offsets.
			if ( sx0 != this.view.screenWidth / 2 )	{

				g.drawLine(sx1, sy1-1, sx3, sy3);
				g.drawLine(sx1, sy1+1, sx3, sy3);
				g.drawLine(sx1, sy1, sx3, sy3);
				g.drawLine(sx1, sy1, sx3, sy3);

			} else {

					g.drawLine(sx1-1, sy1, sx3, sy3);
					g.drawLine(sx1+1, sy1, sx3, sy3);
				}

			g.setColor(0xbbbbff);
			g.drawLine(sx0, sy0, sx2, sy2);
		}
	}




	/**
	 * Restarts the pulse (when pulse is true) or the flash from frame -1, and vibrates through the
	 * midlet.
	 */
	public final void stop(boolean pulse) {
		if(pulse) {
			state = STATE_PULSE;
        } else {
			state = STATE_FLASH;
		}
		frame = -1;
        view.midlet.vibrate();
	}





	/**
	 * x is stored as the distance and y as the angle, so both are polar values, not screen values.
	 */
	public final void startFlight(int x, int y, int speed, int whichSprite) {
		distance = x;
		angle = y;
		this.speed = speed;
		state 			= STATE_FLIGHT;
		spriteIndex 	= whichSprite;

		if ( speed > 0 && view.levelIndex > 5 )
		{
			// The remainder keeps the sign of nextInt. Example: levelIndex 12 gives turnSpeed in
			// -5..5. Other shots keep their previous turnSpeed.
			this.turnSpeed = view.random.nextInt();
			this.turnSpeed %= 4 + this.view.levelIndex / 6;
		}
	}




	public final void startTrail(int x, int y, int speed) {
		distance = x;
		angle = y;
		this.speed = speed;
		state			= STATE_TRAIL;

		// Position is set here because advance never moves a trail.
		screenX = FixedTrig.mulSin( this.distance, - this.angle ) + this.view.screenWidth / 2;
		screenY = FixedTrig.mulCos( this.distance, - this.angle ) + this.view.screenHeight / 2;
	}




}
