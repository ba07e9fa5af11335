/*
 * Holds one remembered server entry: its URL, a user name and whether to log in anonymously. The
 * connect window keeps a list of these beans, stores it in Settings under "ServerList", and shows
 * them in a JList.
 */
package nl.meltavex.mario.tools.jbossmon;

public class JbServerInfo {

	private String serverURL;

	private String userName;

	private boolean loginAnonymous;

	/**
	 * A new entry has no URL or user and defaults to anonymous login.
	 */
	public JbServerInfo() {
		setServerURL(null);
		setUserName(null);
		setLoginAnonymous(true);
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setLoginAnonymous(boolean loginAnonymous) {
		this.loginAnonymous = loginAnonymous;
	}

	public boolean isLoginAnonymous() {
		return loginAnonymous;
	}

	/**
	 * A JList renders its items with toString, so the server list shows only the URL.
	 */
	public String toString() {
		return serverURL;
	}
}
