package net.velritra.client.dto;

import lombok.Data;

/**
 * subDomainUrl is printed as the Forwarding line; a null value prints as "null".
 */
@Data
public class ConnectResponseDto {

	/**
	 * Forwarding URL.
	 */
	private String subDomainUrl;

	/**
	 * Error message.
	 */
	private String errorMsg;

}
