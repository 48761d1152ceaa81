/*
 * Auto-attendant profile that, after the base Profile constructor has parsed the shared fields,
 * collects global actions from autoattendant/action elements and menu items from
 * autoattendant/item elements. Each element is wrapped in an Action or Item and kept only if
 * valid; invalid ones are logged and skipped. Items are indexed by their id, and the first valid
 * item becomes the root. The profile stays valid only if the base parse succeeded and at least one
 * action or item was kept.
 */
package com.garvovia.echovoicemail.configuration.profiles;

import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.Item;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class AutoAttendantProfile extends Profile
{   
    private ArrayList<Action> m_globalActions;
    /**
     * Keyed by Item.getId; a later item with the same id replaces the earlier one in this map.
     */
    private HashMap<String, Item> m_items;
    /**
     * Stays on the first valid item even if a duplicate id later replaces it in m_items. For items
     * A and B that both have id "1", getItem("1") returns B while the root is A.
     */
    private Item m_rootItem;

    /**
     * Hands out the live list itself, so the lock only guards reading the field, not later use of
     * the list.
     */
    public synchronized ArrayList<Action> getGlobalActions()
    {
        return m_globalActions;
    }

    public Item getItem(String id)
    {
        // Returns null for an id that no kept item has.
        return m_items.get(id);
    }
    
    public Item getRootItem()
    {
        return m_rootItem;
    }
    
    public AutoAttendantProfile(AccountSettings parentSettings, Element profileElement)
    {
        super(parentSettings, profileElement);
        // Both collections must exist before parse runs below, because parse adds to them and
        // reads their sizes.
        m_globalActions = new ArrayList<Action>();
        m_items = new HashMap<String, Item>();
        // The &= keeps a failure from the base Profile parse even if this parse succeeds.
        m_isValid &= parse(profileElement);
    }
    
    private boolean parse(Element profileElement)
    {
        m_log.doExtendedLog(String.format("\n# AutoAttendant profile"));
                
        try
        {           
            LinkedList<Element> globalActions = getElementNodes("autoattendant/action", profileElement);
            
            // A null result is treated as "no actions", which alone does not make the profile
            // invalid.
            if(globalActions != null)
            {
                for(Element actionElement : globalActions)
                {
                    Action action = new Action(this, actionElement);
                    
                    if(action.isValid())
                    {
                        m_globalActions.add(action);
                    }
                    else
                    {
                        m_log.doErrorLog(String.format("Skipping invalid action"));
                    }
                }
            }
            else
            {
                m_log.doErrorLog("Unable to parse global actions, because none were found");
            }
            
            LinkedList<Element> items = getElementNodes("autoattendant/item", profileElement);
            
            if(items != null)
            {
                for(Element itemElement : items)
                {
                    Item parsedItem = new Item(this, itemElement);
                    
                    if(parsedItem.isValid())
                    {
                        m_items.put(parsedItem.getId(), parsedItem);
                        
                        // The first valid item becomes the root item
                        if(m_rootItem == null)
                        {
                            m_rootItem = parsedItem;
                        }
                    }
                    else
                    {
                        m_log.doErrorLog(String.format("Skipping invalid item"));
                    }
                }
            }
            else
            {
                m_log.doErrorLog("Unable to parse items actions, because none were found");    
            }
        }
        catch(Exception e)
        {
            // An exception stops parsing partway, but actions and items already added still count
            // toward validity.
            m_log.doErrorLog(String.format("Unable to parse actions of AutoAttendant profile: %s", e.getMessage()));
        }
        
        // For example, no global actions and one valid item out of two gives true.
        return m_globalActions.size() > 0 || m_items.size() > 0;
    }
}
