/*
 * Stops tasks. It loads their status, time, batch and error fields, then marks each selected task
 * stopped with the current time and a localized message naming the requesting user, and saves them
 * inside the operation transaction. After that, it pushes the stopped status into the application
 * cache by batch number and task id.
 */
package kd.fi.frm.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.task.TaskStatusEnum;

public class TaskStopOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields that are set or read later must be requested here so they are loaded on the data
		// entities.
		e.getFieldKeys().add("taskstatus");
		e.getFieldKeys().add("endtime");
		e.getFieldKeys().add("batchno");
		e.getFieldKeys().add("error");
		e.getFieldKeys().add("error_tag");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject task : e.getDataEntities()) {
			task.set("taskstatus", TaskStatusEnum.STOPPED.getValue());
			task.set("endtime", new Date());
			// The error and error_tag fields both receive the same formatted message.
			task.set("error",
					String.format(ResManager.loadKDString("停止对账任务，发起人：%1$s。", "TaskStopOpPlugin_0", "fi-frm-opplugin"),
							RequestContext.get().getUserName()));
			task.set("error_tag",
					String.format(ResManager.loadKDString("停止对账任务，发起人：%1$s。", "TaskStopOpPlugin_0", "fi-frm-opplugin"),
							RequestContext.get().getUserName()));
		}
		SaveServiceHelper.save(e.getDataEntities());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// This runs after the transaction, so the cache is updated only after the save step.
		for (DynamicObject task : e.getDataEntities()) {
			String batchNo = task.getString("batchno");
			Long taskId = task.getLong("id");
			AppCacheHelper.updateTaskStatus(batchNo, String.valueOf(taskId), null, null, TaskStatusEnum.STOPPED, null,
					null);
		}
	}
}
