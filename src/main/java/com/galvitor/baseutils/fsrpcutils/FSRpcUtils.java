/*
 * Sends RPC requests to the file server that holds a container, and finds that server through CLDB
 * container lookups cached per container id in cidHash. SendRequestToCid is the entry point: it
 * fetches or creates the CidInfo, refreshes it through UpdateCidInfo when needUpdate says so, and
 * otherwise calls SendRequestToServer. It sleeps and retries while the result is 11 (EAGAIN) and
 * retries remain. When a server fails, ReportServerFailure either reports the master to CLDB and
 * installs the returned container info, or moves the replica cursor on. lock only guards creating
 * entries; each CidInfo's rwLock guards its contents, with sends under the read lock and updates
 * under the write lock.
 */
package com.galvitor.baseutils.fsrpcutils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class FSRpcUtils
{
    private static final Logger LOG = Logger.getLogger(FSRpcUtils.class);

    /**
     * Hashtable synchronizes single get and put calls, but lock is still needed so that the
     * check-then-insert in SendRequestToCid creates only one CidInfo per cid. No code here removes
     * entries.
     */
    Hashtable<Integer, CidInfo> cidHash = new Hashtable<Integer, CidInfo>();
    ReentrantLock lock = new ReentrantLock();
    private String clusterName;
    private Security.CredentialsMsg creds;
    /**
     * Number of extra attempts allowed after a result of 11, each preceded by a 5000 ms sleep.
     */
    private int maxRetry;
    /**
     * A value above zero binds outgoing file server RPCs to that local port. It is also passed to
     * the CLDB requests.
     */
    private int srcPort;
    private Security.ServerKeyType keyToUse;
        
    public FSRpcUtils(String clusterName, Security.CredentialsMsg creds, int maxRetry, Security.ServerKeyType keyToUse, int srcPort)
    {
    	this.clusterName = clusterName;
    	this.creds = creds;
    	this.maxRetry = maxRetry;
    	this.keyToUse = keyToUse;
        this.srcPort = srcPort;
    }
	
    /**
     * Reads cidHash without the entry's rwLock. It gives false until a lookup for cid has stored
     * container info.
     */
    public boolean CHasMServer(int cid)
    {
		CidInfo cidInfo = null;
		cidInfo = cidHash.get(cid);
		if(cidInfo == null)
			return false;
		else if(cidInfo.cInfo == null)
			return false;
		else
			return cidInfo.cInfo.hasMServer();
    }
    
    /**
     * Returns 0 on success or the last nonzero status. Exceptions from the CLDB calls and from the
     * server-failure report propagate to the caller.
     */
    public int SendRequestToCid(int cid, boolean toMaster, int programid, int procid, MessageLite req, GetMsgStatus getMsgStatus)
            throws Exception
    {
    	int nretry = 0;
    	int status = 0;
    	int sleepTimeInMillis = 5000;
    	
    	// First get the cidinfo. Create the cidinfo for this container if nothing is there yet.
    	CidInfo cidInfo = null;
    	lock.lock();
    	
    	try
    	{
    		cidInfo = cidHash.get(cid);
    		if(cidInfo == null)
    		{
    			cidInfo = new CidInfo(cid);
    			cidHash.put(cid, cidInfo);
    		}
    	}
    	finally
    	{
    		lock.unlock();
    	}
    	
    	do
    	{
	    	cidInfo.rwLock.readLock().lock();
	    	
	    	// A read lock cannot be upgraded in ReentrantReadWriteLock, so it is released first.
	    	// Asking for the write lock while holding the read lock would block forever.
	    	if(cidInfo.needUpdate(toMaster))
	    	{
	    		cidInfo.rwLock.readLock().unlock();
	    		
	    		cidInfo.rwLock.writeLock().lock();
	    		try
	    		{
	    			status = 0;
	    			// Checked again because another thread may have refreshed the entry while no
	    			// lock was held, which saves a second CLDB lookup.
	    			if(cidInfo.needUpdate(toMaster))
	    				status = UpdateCidInfo(cid, cidInfo);
	    		}
	    		finally
	    		{
	    			cidInfo.rwLock.writeLock().unlock();
	    		}
	    		// If the lookup succeeded but still gave no master (or no replica
	    		// server left for reads), return EAGAIN; the caller will retry.
	    		if(status == 0 && cidInfo.needUpdate(toMaster))
	    		{
	    		    LOG.info("Could not get the required server for cid " + cid + " returning EAGAIN caller should retry after waiting for sometime. " + " current cid info" + cidInfo);
	    			return 11; // EAGAIN
	    		}
	    		else if(status == 11 && nretry < maxRetry)
	    		{
	    			nretry += 1;
        			try {Thread.sleep(sleepTimeInMillis);}catch(InterruptedException e){Thread.currentThread().interrupt(); return status;};
	    		}
	    		else if(status != 0)
	    		{
	    			LOG.error("Failed to update cid info for container " + cid + " failing with error " + status);
	    			return status;
	    		}
	    	}
	    	else
	    	{
	        	// The read lock stays held during the send; ReportServerFailure briefly swaps it
	        	// for the write lock and takes it back before returning, also when it throws.
	        	try
	        	{
	        		status = SendRequestToServer(cid, toMaster, programid, procid, req, getMsgStatus);
	        	}
	        	finally
	        	{
	        		cidInfo.rwLock.readLock().unlock();
	        	}
	    		
	    		if(status != 0)
	    		    LOG.error("SendRequestToServer failed to send request" + 
                        " cid " + cid + " programid " + programid + 
                        " procid " + procid + " status " + status);
	    		
	    		// With maxRetry 2, three results of 11 in a row give nretry 1 and a sleep, then
	    		// nretry 2 and a sleep, and then the third 11 is returned, so there are three
	    		// sends in all.
	    		if(status == 11 && nretry < maxRetry)
	    		{
	    			nretry += 1;
	    			try {Thread.sleep(sleepTimeInMillis);}catch(InterruptedException e){Thread.currentThread().interrupt(); return status;};
	    		}
	    		else 
	    		{
                    if(status != 0)
                        LOG.error("SendRequestToServer failing the send request" + 
                                " cid " + cid + " programid " + programid + 
                                " procid " + procid + " status " + status + " nretry " + nretry + " cidinfo " + cidInfo + " toMaster " + toMaster);
	    			return status;
	    		}
	    	}
    	}while(nretry <= maxRetry || status == 0);
    	LOG.error("SendRequestToServer failing the send request" + 
                " cid " + cid + " programid " + programid + 
                " procid " + procid + " status " + status + " nretry " + nretry + " cidinfo " + cidInfo + " toMaster " + toMaster);
    	return status;
    }
    
    private int SendRequestToServer(int cid, boolean toMaster, int programid, int procid, 
            MessageLite req, GetMsgStatus getMsgStatus) throws Exception
    {
    	// Looks the entry up again instead of receiving it. Entries are never removed, so this is
    	// the same object whose read lock the caller holds.
    	CidInfo cidInfo = cidHash.get(cid);
    	Common.Server s = null;
    	
    	if(toMaster)
    		s = cidInfo.getMasterServer();
    	else
    		s = cidInfo.getNextReplicaServer();
    	
    	// Every address of the server goes into the binding, but the port comes from the first
    	// address, so the server must list at least one address.
    	int[] ips = new int[s.getIpsCount()];
    	for(int i = 0; i < s.getIpsCount(); i++)
    	{
    		ips[i] = s.getIps(i).getHost();
    	}
    	
        // With security enabled, a cluster ticket must be found. If none is cached, the server
        // ticket file is loaded and the lookup is tried once more; if that fails, the error from
        // mutableerr is returned.
        if (JNISecurity.IsSecurityEnabled(clusterName))
        {
            MutableInt mutableerr = new MutableInt();
            Security.TicketAndKey ticket=com.galvitor.security.Security.GetTicketAndKeyForCluster(keyToUse, clusterName, mutableerr);
            if(ticket == null)
            {
                String ticketFile = CLDBRpcCommonUtils.getInstance().getPathToServerTicketFile();
                int err= com.galvitor.security.Security.SetTicketAndKeyFile(ticketFile);
                if(err != 0)
                    LOG.error("Error " + err + " in loading " + ticketFile);
                
                ticket = com.galvitor.security.Security.GetTicketAndKeyForCluster(keyToUse, clusterName, mutableerr);
                if(ticket == null)
                {
                    LOG.error("Error " + mutableerr.GetValue() + " in finding ticket for cluster: " + clusterName);
                    return mutableerr.GetValue();
                }
            }
        }
        long binding;
        if(srcPort > 0)
            binding = Rpc.createBindingForIpsWithSrcPort(
                    ips, s.getIps(0).getPort(), srcPort,
                        clusterName, keyToUse.getNumber());
        else
            binding = Rpc.createBindingForIps(
                              ips, s.getIps(0).getPort(),
                                clusterName, keyToUse.getNumber());
        
        byte[] data = null;
        
    	try
    	{
    		data = Rpc.sendRequest(binding,
                    programid,
                    procid,
                    req);
    		
    		// No response data counts as a transport failure. The server is reported so that the
    		// next attempt uses refreshed info or the next replica, and 11 makes the caller retry.
    		// The report's own status is ignored here.
    		if(data == null)
    		{
                LOG.info("Request send failed" + " cid " + cid + " program id " + programid + " procedureid " + procid + 
                        " server " + Utils.PrintServerIpAddress(s)
                        );
    			ReportServerFailure(cid, toMaster, s);
    			return 11; // EAGAIN
    		}
    		getMsgStatus.init(data);
    	}
    	catch(Exception e)
    	{
            LOG.error("Request send failed" + " cid " + cid + " program id " + programid + " procedureid " + procid + 
                    " server " + Utils.PrintServerIpAddress(s)
                    , e);
            // Security exceptions are retried as 11. Any other exception gives 9, which the caller
            // returns without a retry.
            if(e instanceof MaprSecurityException)
                return 11; // EAGAIN

    	    return 9;
    	}

    	// The status is read from the response bytes passed to getMsgStatus.init.
    	int status = getMsgStatus.GetStatus();
    	if(LOG.isDebugEnabled())
    	    LOG.debug("Request send" + " cid " + cid + " program id " + programid + " procedureid " + procid + 
    	    " server " + Utils.PrintServerIpAddress(s) + " returned status " + status);
        if (status == 0)
        {
            return 0;
        }
        // These statuses are reported as a server failure and retried.
        else if(status == 19 ||
                status == 119 ||
                status == 3)
        {
        	status = ReportServerFailure(cid, toMaster, s);
        	if(status == 0)
        		status = 11; // EAGAIN
        	return status;
        }
        else
        {
        	return 0;
        }
    }
    
    /**
     * The caller must hold the entry's read lock. It is swapped for the write lock and taken back
     * in finally, so the caller's unlock in SendRequestToCid stays balanced. Other threads may
     * change the entry while neither lock is held.
     */
    private int ReportServerFailure(int cid, boolean toMaster, Common.Server s) throws Exception
    {
    	int status = 0;
    	
    	CidInfo cidInfo = cidHash.get(cid);
    	
    	cidInfo.rwLock.readLock().unlock();
    	cidInfo.rwLock.writeLock().lock();
    	
    	try
    	{
    		if(toMaster)
    			status = ReportMasterServerFailure(cid, toMaster, s);
    		else
    			cidInfo.incNextReplicaServer();
    	}
    	finally
    	{
    		cidInfo.rwLock.writeLock().unlock();
    		cidInfo.rwLock.readLock().lock();
    	}
    	
    	return status;
    }
    
    /**
     * Reports the failed master to CLDB and stores the container info CLDB returns, which also
     * resets the replica cursor. It runs under the entry's write lock.
     */
    private int ReportMasterServerFailure(int cid, boolean toMaster, Common.Server s)
        throws Exception
    {
    	CLDBProto.ContainerOnFileServerFailRequest.Builder req =
                  CLDBProto.ContainerOnFileServerFailRequest.newBuilder();
    	byte[] data = null;
    	
    	req.setContainerId(cid);
        req.setCreds(creds);
    	req.setServerId(s.getServerId());

    	data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName,
                                  Common.MapRProgramId.CldbProgramId.getNumber(),
                                  CLDBProto.CLDBProg.ContainerOnFileServerFailProc.getNumber(),
                                  req.build(),
                                  CLDBProto.ContainerOnFileServerFailResponse.class,keyToUse, srcPort);

        if (data == null) {
        	LOG.error("Can not talk to CLDB while reporting fileserver failure response " + 
        				" clustername " + clusterName + " cid " + cid);
            // CLDB could not be reached, so 11 makes the caller sleep and retry.
            return 11; // EAGAIN
        }

        CLDBProto.ContainerOnFileServerFailResponse resp;
        try
        {
            resp = CLDBProto.ContainerOnFileServerFailResponse.parseFrom(data);
        }
        catch (InvalidProtocolBufferException e)
        {
        	LOG.error("Exception in reporting fileserver failure response " + 
        			" clustername " + clusterName + " cid " + cid, 
        			e);
            // A response that cannot be parsed gives 10003, which SendRequestToCid returns without
            // a retry.
            return 10003;
        }
        if (resp.getStatus() != 0) {
            LOG.error("Failed to report fileserver failure " + 
            				" clustername " + clusterName + " cid " + cid + " error " + resp.getStatus());
            return resp.getStatus();
        }
        CidInfo cidInfo = cidHash.get(cid);
        cidInfo.UpdateContainerInfo(resp.getContainer());
        
        if(LOG.isDebugEnabled())
        	LOG.debug("Updated the container info " + cidInfo);
        
        return 0;
    }
    
    /**
     * The caller holds cidInfo's write lock. The method looks up this single cid and stores the
     * first container from the response.
     */
    private int UpdateCidInfo(int cid, CidInfo cidInfo) throws Exception
    {
    	CLDBProto.ContainerLookupRequest.Builder req =
                  CLDBProto.ContainerLookupRequest.newBuilder();
    	byte[] data = null;
    	
    	req.addContainerId(cid);
        req.setCreds(creds);

        data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName,
                                  Common.MapRProgramId.CldbProgramId.getNumber(),
                                  CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
                                  req.build(),
                                  CLDBProto.ContainerLookupResponse.class,keyToUse, srcPort);

        if (data == null) {
            return 11; // EAGAIN
        }

        CLDBProto.ContainerLookupResponse resp;
        try
        {
            resp = CLDBProto.ContainerLookupResponse.parseFrom(data);
        }
        catch (InvalidProtocolBufferException e)
        {
        	LOG.error("Exception in process container lookup response " + 
        			" clustername " + clusterName + " cid " + cid, 
        			e);
            return 10003;
        }
        if (resp.getStatus() != 0) {
            LOG.error("Failed to get container lookup response " + 
                            " clustername " + clusterName + " cid " + cid + " error " + resp.getStatus());
            return resp.getStatus();
        }
        // When the status is 0, the response is expected to contain at least one container.
        cidInfo.UpdateContainerInfo(resp.getContainers(0));
        
        if(LOG.isDebugEnabled())
        	LOG.debug("Updated the container info " + cidInfo);
        
        return 0;
    }
}
