package com.cyteto.helios.llm;

/**
 * One turn of a chat: who spoke and what was said.
 */
public class Message {

	/**
	 * The speaker. {@link #getValue()} is the name on the wire; toString() stays the constant name.
	 */
	public enum Role {
		SYSTEM( "system" ), USER( "user" ), ASSISTANT( "assistant" );

		private final String value;

		Role( String value ) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private final Role role;
	private final String content;

	public Message( Role role, String content ) {
		this.role = role;
		this.content = content;
	}

	public static Message user( String content ) {
		return new Message( Role.USER, content );
	}

	public static Message assistant( String content ) {
		return new Message( Role.ASSISTANT, content );
	}

	public Role getRole() {
		return role;
	}

	public String getContent() {
		return content;
	}
}
