package activity.model;

/** ***********************
 * Event node in activity diagram.
 * **************************
 */
public class EventNode extends AbstractNode {

	/**
	 *  A concurrent event node is written as extra "input region". All
	 *  actions connected to the input region are to be executed independently
	 */
	private boolean concurrent = false;

	/**
	 *  Evaluation for a condition some time after the event has occurred.
	 */
	private String condition = "";

	/**
	 *  Data-driven activation
	 */
	private String signal = "";

	/**
	 * Acceptance of an event meaning that either acceptance from data or
	 * from an time event
	 */
	private String event = "";

	/**
	 * Acceptance after a time period.
	 */
	private String timeout = "";

	/** Name of local signal to be sent for a send event to an object */
	private String location = "";

	/**
	 * Name of key of the remote object to be triggered to which the signal
	 * is to be sent
	 */
	private String trigger = "";

  public EventNode(String nid, Activity act ) {
    // String fields default to "" so that the has* checks can call isEmpty directly. Setters must
    // therefore not be given null.
    nodeId = nid;
    activity = act;
  }
  public boolean isConcurrent() {
    return concurrent;
  }
  public void setConcurrent(boolean concurrent) {
    this.concurrent = concurrent;
  }
  public String getCondition() {
    return condition;
  }
  public void setCondition(String condition) {
    this.condition = condition;
  }
  public String getSignal() {
    return signal;
  }
  public void setSignal(String signal) {
    this.signal = signal;
  }
  public String getEvent() {
    return event;
  }
  public void setEvent(String event) {
    this.event = event;
  }
  public boolean hasEvent() {
  	// Any non-empty string counts, whitespace included.
  	if (this.event.isEmpty())
  		return false;
  	else
  		return true;
  }

  public boolean hasCondition(){
  	if (this.condition.isEmpty()){
  		return false;
  	} else {
  	 return true;
  	}
  }

  /**
   * Event nodes impose no edge constraints.
   */
  public void validate() throws Exception {
  }
	public String getTimeout() {
		return timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getTrigger() {
		return trigger;
	}
	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}
}
