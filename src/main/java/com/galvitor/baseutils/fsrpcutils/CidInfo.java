/*
 * Caches the CLDB lookup result for one container id, with a validity state and a cursor into that
 * container's replica server list. FSRpcUtils creates one entry per container and guards it with
 * rwLock. It calls needUpdate to decide whether a new lookup is needed, installs results through
 * UpdateContainerInfo and advances the cursor after a replica fails.
 */
package com.galvitor.baseutils.fsrpcutils;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CidInfo
{
    public static enum CidInfoState {StateInvalid, StateValid, StateFilling};
    
    int cid;
    int nextReplicaServer;
    CidInfoState state;
    CLDBProto.ContainerInfo cInfo;
    
    ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    public String toString()
    {
	    String s = "cid " + cid;
	    s = s.concat(" state " + state);
	    s = s.concat(" master server :");
        if(cInfo != null && cInfo.hasMServer())
            s = s.concat(Utils.PrintServerIpAddress(cInfo.getMServer()));
        s = s.concat(" replica servers :");
    	for(int i = 0; cInfo != null && i < cInfo.getAServersCount(); i++)
    	{
    	    s = s.concat(Utils.PrintServerIpAddress(cInfo.getAServers(i)));
    	}
    	return s;
    }
    
	CidInfo(int cid)
	{
		this.cid = cid;
		this.state = CidInfoState.StateInvalid;
		this.nextReplicaServer = 0;
		this.cInfo = null;
	}
	
    /**
     * Returns true until a lookup has succeeded. When updateMaster is true, only a missing master
     * forces a lookup. For reads with 3 replica servers, a cursor of 3 means every replica was
     * tried, so this returns true.
     */
    boolean needUpdate(boolean updateMaster)
    {
		if(state != CidInfoState.StateValid)
			return true;
		else if(updateMaster)
		    return !cInfo.hasMServer();
		else
		    if(cInfo.getAServersCount() <= nextReplicaServer)
		        return true;
		return false;
    }
	
	void UpdateContainerInfo(CLDBProto.ContainerInfo cInfo)
	{
		this.cInfo = cInfo;
		this.state = CidInfoState.StateValid;
		// Resetting the cursor makes the replica order start over at the first server of the new
		// list.
		this.nextReplicaServer = 0;
	}
	
	public Common.Server getMasterServer()
    {
		return cInfo.getMServer();
    }
	
	public Common.Server getNextReplicaServer()
    {
		return cInfo.getAServers(nextReplicaServer);
    }
	
	public void incNextReplicaServer()
    {
		nextReplicaServer += 1;
    }
}
