/*
 * Four monitoring scopes by transfer direction; toString gives the label, so ONLY_SEND prints
 * "Upload Only".
 */
package org.mirebex.http.context;

public enum MonitorLevel
	{

		ONLY_SEND("Upload Only"),
		ONLY_RECEIVE("Download Only"),
		ALL("All"),
		NONE("Nothing");

		String value;

		private MonitorLevel(String value)
			{
				this.value = value;
		}

		@Override
		public String toString()
			{
				return value;
		}
	};
