/*
 * Moves a wrapped owner widget along the x axis (axis 1) or y axis (axis 2) in timed steps, one
 * step per deactivate call once interval milliseconds have passed. configure sets the target
 * distance, speed, acceleration, repeat count, pause and mode, and start arms the animation. When
 * a travel completes, endCycle either restarts from the origin (mode 1), reverses direction (mode
 * 2), pauses, or stops.
 */
package unnamed;

public class MotionAnimator extends Widget {

	public int axis;
	
	private boolean stopped = true;
	private int velocity;
	private long pauseStart;
	private int pauseTime;
	private int repeats; 
	private int maxRepeats;
	private int interval;
	private int initialVelocity;
	private int acceleration;

	private Widget owner;
	
	/**
	 * Captured at construction. Mode 1 snaps the owner back here at the start of each repeat.
	 */
	private int originX;
	private int originY;
	private int distance;
	private int target;
	private int mode;

	private long lastTick;
	
	public MotionAnimator(Widget owner) {
		this.owner = owner;
		originX = this.owner.getX();
		originY = this.owner.getY();
		super.addChild(this.owner);
	}
	
	public void configure(int distance, int velocity, int repeat, int interval, int acceleration, int pauseTime, int axis, int mode) {
		this.target = distance;
		this.velocity = velocity;
		this.initialVelocity = velocity;
		this.maxRepeats = repeat;
		this.interval = interval;
		this.acceleration = acceleration;
		this.pauseTime = pauseTime;
		pauseStart = 0L;
		this.axis = axis;
		this.mode = mode;
		
		this.distance = 0;
		repeats = 0;
	}
	
	public void endCycle() {
		repeats++;
		// A maxRepeats of -1 repeats without limit.
		if (repeats < maxRepeats || maxRepeats == -1) {
			if (mode == 1) {
				velocity = initialVelocity;
				owner.setPosition(originX, originY);
			} else if (mode == 2) {
				// Restores the starting speed with its sign flipped from the current direction.
				// Example: velocity 5 becomes -5, and the acceleration is negated to match.
				velocity = -Math.abs(initialVelocity) * (velocity / Math.abs(velocity));
				acceleration = -acceleration;
			}
			distance = 0;
		} else {
			// The first end with a pause time records the pause start. The next call, made after
			// the pause, stops the animation.
			if (pauseStart == 0L && pauseTime > 0) {
				pauseStart = System.currentTimeMillis();
			} else {
				stopped = true;
				pauseTime = 0;
			}
		}
	}


	public void start() {
		stopped = false;
		lastTick = System.currentTimeMillis();
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public void deactivate() {
		super.deactivate();
		
		if (!stopped && axis != -1) {
			long now = System.currentTimeMillis();

			if (pauseStart == 0L) {
				if (now - lastTick >= interval) {
					lastTick = now;
					
					int delta = 0;
					boolean cycleEnded = false;
					
					// distance adds up absolute step sizes, so direction does not matter when
					// comparing it with target.
					if (target > distance) {
						velocity += acceleration;
						distance += Math.abs(velocity);
						delta = velocity;
						
						if (target < distance) {
							// adjust the last step to move to the correct position
							// this avoids not reaching the final position
							delta = (target - (distance - Math.abs(velocity))) * (velocity / Math.abs(velocity));
							cycleEnded = true;
						} else if (target == distance) {
							cycleEnded = true;
						}
					}

					if (delta != 0) {
						if (axis == 1) {
							owner.setPosition(owner.getX() + delta, owner.getY());
						} else if (axis == 2) {
							owner.setPosition(owner.getX(), owner.getY() + delta);
						}
					}						
					if (cycleEnded) {
						endCycle();
					}
				}
			} else {
				if (now - pauseStart >= pauseTime) {
					endCycle();
				}
			}
		}
	}
}
