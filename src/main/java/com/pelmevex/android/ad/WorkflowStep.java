/*
 * Contract for a named, chainable step that processes an ad and returns it.
 */
package com.pelmevex.android.ad;

public abstract interface WorkflowStep
{
  public abstract AbstractAd run(AbstractAd paramAbstractAd, HttpFetcher paramHttpFetcher);

  public abstract String getName();

  public abstract void setNextStep(WorkflowStep paramWorkflowStep);
}
