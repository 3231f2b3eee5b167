package net.velritra.client.dto;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over all four fields.
 */
@Data
public class ConnectRequestDto {

	/**
	 * User ID.
	 */
	private int userId;

	/**
	 * One-time token.
	 */
	private String oneTimeToken;

	/**
	 * Basic authentication ID.
	 */
	private String basicId;

	/**
	 * Basic authentication password.
	 */
	private String basicPassword;

}
