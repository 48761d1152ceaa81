/*
 * Builds one auto-attendant menu step from an Item's actions and then from its profile's global
 * actions. An action with a condition goes into a condition-to-action map, which
 * getConditionalAction consults for the caller's choice. An action without a condition adds its
 * tasks, in order, to the task list. A TimeoutCondition in either list sets the timeout flag and
 * value.
 */
package com.garvovia.echovoicemail.call.processing;

import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.Item;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;
import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.AutoAttendantProfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AutoAttendantState {

    private int m_timeOut;

    private LinkedList<Task> m_tasks = new LinkedList<Task>();

    private Condition m_condition;

    private boolean m_hasTimeout;

    private String m_itemId;

    private String m_description;

    private AutoAttendantProfile m_profile;

    public boolean hasTimeOut() {
        return m_hasTimeout;
    }

    public int getTimeOut() {
        return m_timeOut;
    }

    public Condition getCondition() {
        return m_condition;
    }

    /**
     * Returns the map's live key-set view.
     */
    public Set<Condition> getConditions() {
        return m_conditionalActions.keySet();
    }

    public String getItemId() {
        return m_itemId;
    }

    /**
     * Returns the field itself, so changes by callers affect this state.
     */
    public LinkedList<Task> getTasks() {
        return m_tasks;
    }

    public String getDescription() {
        return m_description;
    }

    private HashMap<Condition, Action> m_conditionalActions = new HashMap<Condition, Action>();
   
    public AutoAttendantState(final AutoAttendantProfile profile) throws IOException {
        m_profile = profile;
        // Starts at the profile's root item.
        initializeState(m_profile.getRootItem());
    }
    
    public AutoAttendantState(final Item item) {
        // The item's parent profile must be an AutoAttendantProfile or null; if it is null, global
        // actions are skipped.
        m_profile = (AutoAttendantProfile)item.getParentProfile();
        initializeState(item);
    }
        
    private void initializeState(final Item item) {
        m_itemId = item.getId();
        
        boolean itemTimeout = populateActions(item.getActions());
        
        boolean globalTimeout = false;
        if (m_profile != null) {
            // Global actions are read after the item's. An equal global condition therefore
            // replaces the item's action, and a global timeout overwrites the item's value.
            globalTimeout = populateActions(m_profile.getGlobalActions());
        }

        if (itemTimeout || globalTimeout) {
            m_hasTimeout = true;
        }
    }
    
    /**
     * An unmapped condition, such as an unassigned key, raises InvalidChoiceException instead of
     * returning null.
     */
    public Action getConditionalAction(final Condition condition) throws InvalidChoiceException {
        Action res = m_conditionalActions.get(condition);
        
        if (res == null) {
            throw new InvalidChoiceException("User dialed invalid DTMF key");
        }
        
        return res;
    }

    @Override
    public String toString() {
        return "AutoAttendantState [itemId="+m_itemId+" ,tasks=" + (m_tasks != null ? m_tasks.toString() : "null")
                + ", condition=" + (m_condition != null ? m_condition.toString() : "null") + ", timeout=" + m_timeOut
                + "]";
    }
    
    private boolean populateActions(final List<Action> actions) {
        boolean hasTimeout = false;
        
        for (final Action action : actions) {
            final Condition condition = action.getCondition();
            
            if (condition != null) {
                if (condition instanceof TimeoutCondition) {
                    hasTimeout = true;
                    
                    // If several timeouts appear, the last one read wins.
                    m_timeOut = ((TimeoutCondition)condition).getTimeout();
                }
                
                // Lookup relies on Condition's equals and hashCode; an equal condition replaces
                // the action stored earlier.
                m_conditionalActions.put(condition, action);
            } else {
                m_tasks.addAll(action.getTasks());
            }
        }
        
        return hasTimeout;
    }
}
