package com.gluonhq.cloudlink.client.data;

import com.gluonhq.cloudlink.client.user.UserClient;

/**
 * The mode defaults to CLOUD_FIRST. A user client that is never set is passed on as null.
 */
public class DataClientBuilder {
    private UserClient userClient;
    private OperationMode operationMode;

    public static DataClientBuilder create() {
        return new DataClientBuilder();
    }

    protected DataClientBuilder() {
        operationMode = OperationMode.CLOUD_FIRST;
    }

    /**
     * Sets the UserClient that the built DataClient will use for authentication.
     *
     * @param userClient The UserClient to authenticate with.
     * @return this builder
     */
    public DataClientBuilder authenticateWith(UserClient userClient) {
        this.userClient = userClient;
        return this;
    }

    /**
     * Passing null here makes build() throw at the DataClient switch.
     */
    public DataClientBuilder operationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
        return this;
    }

    public DataClient build() {
        return new DataClient(userClient, operationMode);
    }
}
