/*
 * Serves a fixed HTML help page. After the base task setup it sets status 200 and writes the
 * content supplied by ConstantContentHelper.
 */
package org.mirebex.http.server.task;

import org.mirebex.http.server.task.helper.ConstantContentHelper;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class HelpTask extends Task {

	public HelpTask(Request request, Response response) {
		super(request, response);
	}

	@Override
	public void run() {
		try {
			super.run();
			response.setValue("Content-Type", "text/html");
			response.setCode(Status.OK.getCode());
			body.write(ConstantContentHelper.getHelpContent());
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Closing after the catch ends the response even when setup or the write failed.
		body.close();
	}

	@Override
	public String getTaskName() {
		return "null";
	}
}
