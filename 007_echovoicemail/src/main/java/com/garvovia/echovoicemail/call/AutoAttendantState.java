package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.configuration.Item;
import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * This class holds a state in the autoAttendant call FSM. It controls the
 * following state and the value of condition that is causing the move to the
 * next state.
 * <p>
 * next state is stored in a <b>HashMap</b> that maps the condition with the
 * next state. This means that the condition moves the <tt>AutoAttendantCall</tt>
 * from one state to other state.
 */
public class AutoAttendantState {
	private LinkedList<Task> tasks = new LinkedList<Task>();
	private Condition condition;
	private boolean hasTimeout;
	private int timeOut;
	private String itemId;
	/**
	 * Each key is a configured condition. The lookup depends on Condition equality, and a later
	 * equal condition replaces an earlier one.
	 */
	private HashMap<Condition, AutoAttendantState> nextStates = new HashMap<Condition, AutoAttendantState>();

	/**
	 * <p>
	 * Builds a new state according with the action received by parameter.
	 * 
	 * <p>
	 * It will store all the tasks and find if the action has a condition, for
	 * each condition, it will pair with an AutoAttendantState that has the
	 * following state when that condition is fulfilled. And all this pair will
	 * be stored in a HashMap nextState.
	 * 
	 * <p>
	 * Finally, if there is a timeout condition, its timeout is copied to all
	 * the other following states.
	 */
	public AutoAttendantState(Item item) {
		hasTimeout = false;
		itemId = item.getId();
		// Actions without a condition add their tasks to this state; each conditioned action
		// becomes a child state.
		for (Action a : item.getActions()) {
			Condition cond = a.getCondition();
			if (cond != null) {
				// A child keeps the parent's item id, so "%self%" inside it reloads the parent
				// item.
				AutoAttendantState aas = new AutoAttendantState(cond,
						a.getTasks(), itemId);
				if (cond instanceof TimeoutCondition) {
					hasTimeout = true;
					// With several timeout conditions, the last one sets the timeout.
					timeOut = ((TimeoutCondition) cond).getTimeout();
				}
				nextStates.put(cond, aas);
			} else {
				tasks.addAll(a.getTasks());
			}
		}
		// Non-timeout children inherit the timeout, so the menu keeps its timeout after a choice.
		if (hasTimeout) {
			Iterator<AutoAttendantState> iterator = nextStates.values()
					.iterator();
			while (iterator.hasNext()) {
				AutoAttendantState aas = iterator.next();
				if (!(aas.getCondition() instanceof TimeoutCondition)) {
					aas.hasTimeout = true;
					aas.timeOut = timeOut;
				}
			}
		}
	}

	/**
	 * <p>
	 * Return the next state
	 * 
	 * <p>
	 * When the method receives the value of the condition, it will look for the
	 * next state from the HashMap and return it.
	 * 
	 * @throws InvalidChoiceException
	 */
	public AutoAttendantState getNext(Condition cond)
			throws InvalidChoiceException {
		// Child states are built without transitions, so any lookup on them throws.
		AutoAttendantState res = nextStates.get(cond);
		if (res == null) {
			// Timeout and busy lookups throw this same exception; callers log their own message.
			throw new InvalidChoiceException("User dialed invalid DTMF key");
		}
		return res;
	}

	public boolean hasTimeOut() {
		return hasTimeout;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public Condition getCondition() {
		return condition;
	}

	public String getItemId() {
		return itemId;
	}

	/**
	 * The live list is returned, and callers iterate it directly.
	 */
	public LinkedList<Task> getTasks() {
		return tasks;
	}

	@Override
	public String toString() {
		return "AutoAttendantState [itemId=" + itemId + " ,tasks="
				+ (tasks != null ? tasks.toString() : "null") + ", condition="
				+ (condition != null ? condition.toString() : "null")
				+ ", timeout=" + timeOut + "]";
	}

	/**
	 * Builds a leaf state holding the tasks of one conditioned action.
	 */
	private AutoAttendantState(Condition condition, List<Task> tasks,
			String itemId) {
		this.condition = condition;
		this.tasks.addAll(tasks);
		this.itemId = itemId;
	}

}
