package com.galvitor.login.client;

import com.galvitor.fs.proto.Security;
import com.galvitor.login.MapRLoginException;
import com.galvitor.login.common.GenTicketTypeRequest;

/**
 * Implementations turn a user identity (password, Kerberos or an existing ticket) into a
 * TicketAndKey message. Overloads without a cluster name apply to all clusters listed in the
 * configuration files, while the clusterName overloads limit the call to one cluster. Validity is
 * given in seconds as a boxed Long, and 0 keeps the ticket's current validity.
 */
public interface MapRLoginClient {
    /**
     * Generate user's ticket for the entire MapR cluster or list of MapR clusters
     * for a specified by a user name and password.
     *
     * NOTE: If the cluster name is empty, the ticket will be generated for the entire MapR cluster or list of MapR clusters.
     * If there are multiple clusters specified in the MapR Core configuration files, the ticket will be available for all listed clusters.
     *
     * @param userName name of the OS user.
     * @param password password for the OS user.
     * @param validity Validity period (in seconds).
     * 0 means "keep existing validity".
     * @return the TicketAndKey proto message.
     * @throws MapRLoginException
     */
    com.galvitor.fs.proto.Security.TicketAndKey getMapRCredentialsViaPassword(
            final String userName, final String password, final Long validity)
            throws MapRLoginException;

    /**
     * Generate user's ticket for specified by a cluster name MapR cluster name
     * for a specified by a user name and password.
     *
     * @param clusterName name of the MapR cluster.
     * @param userName name of the OS user.
     * @param password password for the OS user.
     * @param validity Validity period (in seconds).
     * 0 means "keep existing validity".
     * @return the TicketAndKey proto message.
     * @throws MapRLoginException
     */
    com.galvitor.fs.proto.Security.TicketAndKey getMapRCredentialsViaPassword(
            final String clusterName, final String userName, final String password, final Long validity)
            throws MapRLoginException;

    /**
     * Generate user's ticket for the entire MapR cluster or list of MapR clusters
     * using Kerberos authentication.
     *
     * NOTE: If the cluster name is empty, the ticket will be generated for the entire MapR cluster or list of MapR clusters.
     * If there are multiple clusters specified in the MapR Core configuration files, the ticket will be available for all listed clusters.
     *
     * @param validity Validity period (in seconds).
     * 0 means "keep existing validity".
     * @return the TicketAndKey proto message.
     * @throws MapRLoginException
     */
    com.galvitor.fs.proto.Security.TicketAndKey getMapRCredentialsViaKerberos(final Long validity)
            throws MapRLoginException;

    /**
     * Generate user's ticket for MapR cluster specified by a cluster name using Kerberos authentication.
     *
     * @param clusterName name of the MapR cluster.
     * @param validity Validity period (in seconds).
     * 0 means "keep existing validity".
     * @return the TicketAndKey proto message.
     * @throws MapRLoginException
     */
    com.galvitor.fs.proto.Security.TicketAndKey getMapRCredentialsViaKerberos(final String clusterName,
                                                                          final Long validity)
            throws MapRLoginException;

    /**
     * Generates user's ticket for the entire MapR cluster or multiple MapR Cluster
     * if security is enabled and a ticket in memory isn't valid.
     * If security is disabled, just return true,
     * If security is enabled, use to determine if a valid ticket in memory,
     * if not, checks to see if any environment variables is set, if not, checks the
     * ticket file, if not, just return false. If neither are set,
     * then, ask user to log in
     *
     *
     * @return the common.TicketAndKey proto message.
     * @throws MapRLoginException if security is enabled and the ticket file is not available.
     */
    com.galvitor.fs.proto.Security.TicketAndKey authenticateIfNeeded() throws MapRLoginException;

    /**
     * Generates user ticket for the specified by a cluster name MapR cluster
     * if security is enabled and a ticket in memory isn't valid.
     * If security is disabled, just return true,
     * If security is enabled, use to determine if a valid ticket in memory,
     * if not, checks to see if any environment variables is set, if not, checks the
     * ticket file, if not, just return false. If neither are set,
     * then, ask user to log in
     *
     * @param clusterName name of the MapR cluster.
     * @return the common.TicketAndKey proto message.
     * @throws MapRLoginException if security is enabled and the ticket file is not available.
     */
    com.galvitor.fs.proto.Security.TicketAndKey authenticateIfNeeded(final String clusterName)
            throws MapRLoginException;

    /**
     * By default, if necessary check to see if the logged in user was authenticated using
     * Hadoop UGI, useful to turn off if client has an addition indication
     * that the user is authenticated
     *
     * @param checkUgi - if true, always check
     */
    void setCheckUGI (boolean checkUgi);

    /**
     * Returns true if security is enabled in the entire MapR cluster or multiple MapR Clusters;
     * false - otherwise.
     *
     * NOTE: If the cluster name is empty, the ticket will be generated for the entire MapR cluster or list of MapR clusters.
     * If there are multiple clusters specified in the MapR Core configuration files, the ticket will be available for all listed clusters.
     *
     * @return true if security is enabled in the entire MapR cluster or multiple MapR Clusters;
     * false - otherwise.
     * @throws MapRLoginException
     */
    boolean isSecurityEnabled() throws MapRLoginException;

    /**
     * Returns true if security is enabled in the specified MapR cluster;
     * false - otherwise.
     *
     * @return true if security is enabled for the specified cluster;
     * false - otherwise.
     * @param clusterName name of the MapR cluster.
     * @throws MapRLoginException
     */
    boolean isSecurityEnabled(final String clusterName) throws MapRLoginException;

    /**
     * Deletes current security context in the client.
     *
     * @throws MapRLoginException
     */
    void logOut() throws MapRLoginException;

    /**
     * Deletes current security context in the client
     * for specified by a cluster name MapR cluster.
     *
     * NOTE: If the cluster name is empty, the ticket will be generated for the entire MapR cluster or list of MapR clusters.
     * If there are multiple clusters specified in the MapR Core configuration files, the ticket will be available for all listed clusters.
     *
     * @param clusterName name of the MapR cluster.
     * @throws MapRLoginException
     */
    void logOut(final String clusterName) throws MapRLoginException;


    /**
     * Renew  user's ticket for the entire MapR cluster or list of MapR clusters.
     *
     * NOTE: If the cluster name is empty, the ticket will be generated for the entire MapR cluster or list of MapR clusters.
     * If there are multiple clusters specified in the MapR Core configuration files, the ticket will be available for all listed clusters.
     *
     * @params validity - validity period in seconds, 0 means keep existing validity.
     * @returns the common.TicketAndKey proto message.
     * @throws MapRLoginException
     */
    com.galvitor.fs.proto.Security.TicketAndKey renew(final Long validity) throws MapRLoginException;

    /**
     * Renew  user's ticket for MapR cluster specified by a cluster name.
     *
     * @params clusterName name of MapR cluster
     * @params validity - validity period in seconds, 0 means keep existing validity.
     * @returns the common.TicketAndKey proto message.
     * @throws MapRLoginException
     */
    com.galvitor.fs.proto.Security.TicketAndKey renew(final String clusterName, final Long validity)
            throws MapRLoginException;

    /**
     * Generate specified type of user's ticket.
     *
     * @param ticketType the ticketType protobuf message.
     * @param userName name of the OS user.
     * @param clusterName name of the MapR cluster.
     * @param desiredTicketDurInSecs desired ticket duration in seconds.
     * @param renewalTicketDurInSecs desired renewal duration in seconds.
     * @param ticketFileLocation file the new ticket is written to.
     * @return the common.TicketAndKey protobuf message.
     */
    com.galvitor.fs.proto.Security.TicketAndKey generateTicket(
            final GenTicketTypeRequest.TicketType ticketType, final String userName,
            final String clusterName, final Long desiredTicketDurInSecs, final Long renewalTicketDurInSecs,
            final String ticketFileLocation)
            throws MapRLoginException;
}
