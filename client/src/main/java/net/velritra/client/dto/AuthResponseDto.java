package net.velritra.client.dto;

import lombok.Data;

/**
 * userId and remotePort are primitives, so they read as 0, never null, when unset.
 */
@Data
public class AuthResponseDto {

	/**
	 * User ID.
	 */
	private int userId;

	/**
	 * Key of the connection information. ex) AES::secret
	 */
	private String key;

	/**
	 * Encrypted connection information.
	 */
	private String connectInfo;

	/**
	 * Remote port number of the forwarding.
	 */
	private int remotePort;

	/**
	 * Error message.
	 */
	private String errorMsg;

}
