// Stand-in for the platform: the social insurance app's calculation task, which the jobs of its bill hcsi_sinsurtask's schedule configurations run.
package kd.sdk.sit.hcsi.task;

import kd.sit.sitbp.business.schedule.SITBizAbstractTask;

public class SInsurCalTask extends SITBizAbstractTask {
}
