/*
 * Singleton map from workflow name to step, filled at class load with a PelmeVexWorkflow and a
 * VastWorkflow keyed by their getName values. Registering an existing name replaces the earlier
 * step. A null name returns null here, where ConcurrentHashMap.get would throw.
 */
package com.pelmevex.android.ad;

import java.util.concurrent.ConcurrentHashMap;

public class WorkflowRegistry
{
  private static final WorkflowRegistry instance;
  ConcurrentHashMap<String, WorkflowStep> workflows;

  private WorkflowRegistry()
  {
    this.workflows = new ConcurrentHashMap();

    register(new PelmeVexWorkflow());
    register(new VastWorkflow());
  }

  static
  {
    instance = new WorkflowRegistry();
  }

  public static WorkflowRegistry getInstance() {
    return instance;
  }

  public WorkflowStep getWorkflow(String workflowName) {
    if (workflowName == null) {
      return null;
    }
    return (WorkflowStep)this.workflows.get(workflowName);
  }

  public void register(WorkflowStep workflow)
  {
    this.workflows.put(workflow.getName(), workflow);
  }
}
