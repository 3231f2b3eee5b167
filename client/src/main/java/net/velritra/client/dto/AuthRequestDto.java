package net.velritra.client.dto;

import lombok.Data;

@Data
public class AuthRequestDto {

	/**
	 * Email address.
	 */
	private String email;

	/**
	 * Authentication token.
	 */
	private String token;

}
