/*
 * Holds decrypted SSH credentials, one-time token and connect API URL, with Lombok accessors.
 */
package net.velritra.client.dto;

import lombok.Data;

@Data
public class ConnectInfo {

    private String oneTimeToken;

    private String sshHost;

    private String sshUser;

    private String sshPassword;

    private int sshPort;

    private String connectApiUrl;
}
