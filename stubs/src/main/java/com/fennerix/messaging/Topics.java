// Stand-in for the maker's messaging library, which we cannot have; written from its callers in this project.
package com.fennerix.messaging;

/**
 * The topics that this program posts and handles, and the keys of their properties.
 */
public class Topics {

	public static final Topic APPLICATION_STARTED = new Topic("com/fennerix/application/STARTED");
	public static final Topic APPLICATION_FINISHED = new Topic("com/fennerix/application/FINISHED");
	public static final String APPLICATION_FINISHED_EXITCODE = "exitCode";
	public static final Topic APPLICATION_CMD_RESTART = new Topic("com/fennerix/application/cmd/RESTART");
	public static final String APPLICATION_CMD_RESTART_REASON = "reason";
	public static final Topic APPLICATION_CMD_HEARTBEAT = new Topic("com/fennerix/application/cmd/HEARTBEAT");
	public static final String APPLICATION_CMD_HEARTBEAT_REASON = "reason";
	public static final Topic APPLICATION_TRIGGER_UPLOAD = new Topic("com/fennerix/application/TRIGGER_UPLOAD");
	public static final String APPLICATION_TRIGGER_UPLOAD_COMMENT = "comment";
	public static final Topic APPLICATION_EVENT_GENERIC_PROBLEM = new Topic("com/fennerix/application/event/GENERIC_PROBLEM");
	public static final String APPLICATION_EVENT_GENERIC_PROBLEM_DESCRIPTION = "description";

	public static final Topic DISCOVERY_CMD_ABORT = new Topic("com/fennerix/discovery/cmd/ABORT");
	public static final Topic STITCHER_CMD_ABORT = new Topic("com/fennerix/stitcher/cmd/ABORT");

	public static final Topic BACKEND_EVENT_OOM_DETECTED = new Topic("com/fennerix/backend/event/OOM_DETECTED");
	public static final Topic BACKEND_CMD_CANCEL_JOB = new Topic("com/fennerix/backend/cmd/CANCEL_JOB");
	public static final String BACKEND_CMD_CANCEL_JOB_JOBID = "jobId";
	public static final Topic BACKEND_EVENT_JOB_STARTED = new Topic("com/fennerix/backend/event/job/STARTED");
	public static final Topic BACKEND_EVENT_JOB_PROGRESS = new Topic("com/fennerix/backend/event/job/PROGRESS");
	public static final Topic BACKEND_EVENT_JOB_ENDED = new Topic("com/fennerix/backend/event/job/ENDED");
	public static final String BACKEND_EVENT_JOB_ID = "jobId";
	public static final String BACKEND_EVENT_JOB_NAME = "jobName";
	public static final String BACKEND_EVENT_JOB_STARTED_BACKGROUNDJOB = "backgroundJob";
	public static final String BACKEND_EVENT_JOB_PROGRESS_VALUE = "progress";
	public static final String BACKEND_EVENT_JOB_PROGRESS_INFO = "info";
	public static final String BACKEND_EVENT_JOB_RUN_TIME = "runTime";
	public static final String BACKEND_EVENT_JOB_ENDED_REASON = "reason";

	public static final String ANY_EVENT_THROWABLE = "throwable";
}
