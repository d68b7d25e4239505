package kd.sit.sitbp.business.schedule;

/**
 * The base of the scheduled business tasks of the SIT apps. A use object's task definition names
 * such a class (with a public no-argument constructor); the job created for a schedule
 * configuration runs it with the parameter useEntityCode, the entity of the use object.
 */
public abstract class SITBizAbstractTask {
}
