/*
 * Steps an AnimatedImage through its frames once per interval after start(), stopping after
 * repeatLimit passes; -1 repeats endlessly.
 */
package unnamed;

public class TextPanel extends AnimatedImage 
{
	 /** Time in milliseconds between two frames. */
	  public int interval;
	  
	  /**
	   * Starts true so update does nothing before start().
	   */
	  private boolean finished = true;

	  /** Time when the frame was last advanced. */
	  private long lastTickTime;
	  
	  private int repeatLimit;
	  private int count;
	  
	  public TextPanel(int duration, int times){
		  super();
		  this.interval = duration;
		  this.repeatLimit = times;
	  }
	  
	  public void start(){
		  finished = false;
		  lastTickTime = System.currentTimeMillis();
	  } 
	  
	  public boolean isFinished(){
		  return finished;
	  }
	  
	  /** 每幀由 ScreenCanvas 經 deactivate() 推進（TipPopup、GameRoom 的面板子元件） */
	  public void deactivate(){
		  update();
	  }

	  public void update(){
		  super.deactivate();
		  if (!finished)
		  {
			  // A limit of zero or less finishes at once.
			  if (repeatLimit != -1 && (repeatLimit <= 0 || repeatLimit <= count))
			  {
				  finished = true;
			  } else
			  {
				  long current = System.currentTimeMillis();
				  if (current - lastTickTime < interval) return;
				  lastTickTime = current;
				  // Reaching the last frame counts a pass; on the final pass it stays there and
				  // the next update marks it finished.
				  if (getFrameCell() == getFrameCount()-1 && repeatLimit != -1){
					  count++;
					  if (repeatLimit > count) nextFrame();
				  } else {
					  nextFrame();
				  }
			  }
		  }
	  }
}
