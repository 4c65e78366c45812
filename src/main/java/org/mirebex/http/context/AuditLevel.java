/*
 * Four audit scopes whose toString gives a display label, so ONLY_CONFIG prints "Configuration
 * Only".
 */
package org.mirebex.http.context;

public enum AuditLevel
	{
		ONLY_CONFIG("Configuration Only"),
		ONLY_TRANSFER("File Transfer Only"),
		ALL("ALL"),
		NONE("Nothing");

		String value;

		private AuditLevel(String value)
			{
				this.value = value;
		}

		@Override
		public String toString()
			{
				return value;
		}
	};
