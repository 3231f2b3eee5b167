/*
 * Sends the client's two JSON POST calls through the tunnel-qualified RestTemplate and returns the
 * deserialized response body. auth posts the configured email and token to the auth URL from
 * configuration. connect posts a user id, a one-time token and optional basic credentials to a URL
 * the caller supplies. When a returned body carries a non-empty error message and the profile is
 * not production, that message is also printed.
 */
package net.velritra.client.service;

import java.net.URI;

import net.velritra.client.dto.AuthRequestDto;
import net.velritra.client.dto.AuthResponseDto;
import net.velritra.client.dto.ConfigDto;
import net.velritra.client.dto.ConnectRequestDto;
import net.velritra.client.dto.ConnectResponseDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class VelritraApiService {
	
	@Autowired
	private EnvironmentService environmentService;
	
	@Autowired
	@Qualifier("tunnelRestTemplate")
	private RestTemplate restTemplate;
	
	@Value("${velritra.api.auth}")
	private String authApiUrl;
	
	public AuthResponseDto auth(ConfigDto configDto) {
		// create auth request dto
		AuthRequestDto authReqDto = new AuthRequestDto();
		authReqDto.setEmail(configDto.getEmail());
		authReqDto.setToken(configDto.getToken());
		
		RequestEntity<AuthRequestDto> requestEntity = RequestEntity.post(URI.create(authApiUrl))
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(authReqDto);
		
		// send the request
		ResponseEntity<AuthResponseDto> responseEntity = restTemplate.exchange(requestEntity, AuthResponseDto.class);
		AuthResponseDto authResDto = responseEntity.getBody();
		// An error message inside the body raises no exception here, so callers must check
		// getErrorMsg on the returned DTO themselves. HTTP error statuses are left to the
		// RestTemplate.
		if(StringUtils.isNotEmpty(authResDto.getErrorMsg()) && !environmentService.isProduction()) {
			System.out.println("API Response error message=" + authResDto.getErrorMsg());
		}
		return authResDto;
	}
	
	public ConnectResponseDto connect(String connectApiUrl, int userId, String oneTimeToken, String basicAuth) {
		ConnectRequestDto connectReqDto = new ConnectRequestDto();
		connectReqDto.setUserId(userId);
		connectReqDto.setOneTimeToken(oneTimeToken);
		if(StringUtils.isNotEmpty(basicAuth)) {
			// "id:password"; the password may itself contain ':'
			String[] auths = basicAuth.split(":", 2);
			connectReqDto.setBasicId(auths[0]);
			connectReqDto.setBasicPassword(auths[1]);
		}

		RequestEntity<ConnectRequestDto> requestEntity = RequestEntity.post(URI.create(connectApiUrl))
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(connectReqDto);
		
		// send the request
		ResponseEntity<ConnectResponseDto> responseEntity = restTemplate.exchange(requestEntity, ConnectResponseDto.class);
		ConnectResponseDto resDto = responseEntity.getBody();
		if(StringUtils.isNotEmpty(resDto.getErrorMsg()) && !environmentService.isProduction()) {
			System.out.println("API Response error message=" + resDto.getErrorMsg());
		}
		return resDto;
	}
}
