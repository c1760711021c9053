/*
 * Shared base for named workflow steps that can chain to a next step. runOrFail hands the ad to
 * the next step, or marks it failed when no next step is set or that step throws. finishAd marks
 * the ad ready and broadcasts ad-did-load with tracking. fail ignores its code and message and
 * only marks the ad failed.
 */
package com.pelmevex.android.ad;

import com.pelmevex.android.service.PelmeVexService;

public abstract class WorkflowBase
  implements WorkflowStep
{
  private WorkflowStep nextStep;
  private final String name;

  public WorkflowBase(String name)
  {
    this.name = name;
  }

  public final void setNextStep(WorkflowStep step) {
    this.nextStep = step;
  }

  public final void finishAd(AbstractAd ad, HttpFetcher httpFetcher) {
    ad.markReady();
    AdBroadcaster.getInstance().notifyAdReady(ad, true);
  }

  public AbstractAd runOrFail(AbstractAd ad, HttpFetcher httpFetcher)
  {
    if (this.nextStep == null) {
      ad.notifyFailed(PelmeVexService.context);
    }
    else
      try {
        ad = this.nextStep.run(ad,httpFetcher);
      } catch (Exception e) {
        ad.notifyFailed(PelmeVexService.context);
      }
    return ad;
  }

  public final String getName()
  {
    return this.name;
  }

  public final void fail(AbstractAd ad, HttpFetcher fetcher, int code, String message)
  {
    ad.notifyFailed(PelmeVexService.context);
  }
}
