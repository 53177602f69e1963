/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.extra.task.model;

import java.io.Serializable;

/**
 * What a download is shown as to the user (its notification title).
 */
public class TaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
