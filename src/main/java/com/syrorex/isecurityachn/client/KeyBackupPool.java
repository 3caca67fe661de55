/*
 * Holds the pools of the key backup servers in the order they were added, so a given index always
 * maps to the same server.
 */
package com.syrorex.isecurityachn.client;

import com.syrorex.isecurityachn.ISecurityOperationException;

import java.util.ArrayList;

public class KeyBackupPool {

    private ArrayList keyBackupServerList = new ArrayList();


    public void add(ClientPool keyBackupServerPool)
    {
        keyBackupServerList.add(keyBackupServerPool);
    }

    public int getSize()
    {
        return keyBackupServerList.size();
    }

    public ClientPool getKeyBackupServerPool(int index) throws ISecurityOperationException
    {
        // Only the upper bound is checked; with two pools, index 2 throws
        // ISecurityOperationException while 0 and 1 return a pool.
        if( index > (keyBackupServerList.size()-1) )
            throw new ISecurityOperationException("index("+index+") out of keyBackupServerList size("+keyBackupServerList.size()+")");
        else
            return (ClientPool)keyBackupServerList.get(index);

    }

    /**
     * Closes each pool but keeps it in the list, so getKeyBackupServerPool still returns closed
     * pools afterwards.
     */
    public void close()
    {
        for(int i=0;i<keyBackupServerList.size();i++)
        {
            ((ClientPool)keyBackupServerList.get(i)).close();
        }
    }
}
