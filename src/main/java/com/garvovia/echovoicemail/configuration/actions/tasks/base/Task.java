/*
 * Base type for configured tasks, holding the profile that owns each task, plus a static factory
 * that turns one XML element into a concrete task. constructTask picks the subclass by comparing
 * the element's node name against ten fixed names, ignoring case, and lets that subclass's
 * constructor parse the element. An unknown name returns null, and so does an exception thrown
 * while building, after an error is logged. Subclasses report parse problems through their
 * validity flag rather than by throwing, so callers need to check both null and validity.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks.base;

import com.garvovia.echovoicemail.configuration.SettingsBase;
import com.garvovia.echovoicemail.configuration.actions.tasks.CallUrlTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.SendMailTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.SilenceTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import org.w3c.dom.Element;

public abstract class Task extends SettingsBase
{   
    /**
     * Subclasses read this while parsing; TransferTask uses it to reach the server name for its
     * domain.
     */
    protected Profile m_parentProfile;

    public Profile getParentProfile()
    {
        return m_parentProfile;
    }

    /**
     * parentProfile may be null, as TransferTask's no-argument constructor passes.
     */
    public Task(Profile parentProfile)
    {
        m_parentProfile = parentProfile;
    }

    public static Task constructTask(Profile parentProfile, Element element)
    {
        Task task = null;

        try
        {
            // The node name is matched case-insensitively, so "Transfer" and "TRANSFER" both
            // select TransferTask.
            String taskType = element.getNodeName();

            if (taskType.equalsIgnoreCase("playaudiofile"))
            {
                task = new PlayFileTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("goto"))
            {
                task = new GoToTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("transfer"))
            {
                task = new TransferTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("deletefile"))
            {
                task = new DeleteFileTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("silence"))
            {
                task = new SilenceTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("recordaudiofile"))
            {
                task = new RecordFileTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("executable"))
            {
                task = new RunExecutableTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("copyfile"))
            {
                task = new CopyFileTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("sendmail"))
            {
                task = new SendMailTask(parentProfile, element);
            } else if (taskType.equalsIgnoreCase("callurl"))
            {
                task = new CallUrlTask(parentProfile, element);
            }

        } catch (Exception e)
        {
            // m_log must be static in SettingsBase, since it is used from this static method. The
            // exception's message is not logged here.
            m_log.doErrorLog("Unable to create task");
        }

        return task;
    }
}
