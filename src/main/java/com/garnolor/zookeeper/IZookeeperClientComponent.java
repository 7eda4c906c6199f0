/*
 * The node's view of the cluster: leadership, data validity, the leader's entity, the client,
 * database log queries, and registration of this node's port for each listener group.
 */
package com.garnolor.zookeeper;

import com.garnolor.core.persistence.logging.DbLogBean;
import com.garnolor.dqc.commons.logging.appenders.Level;

import java.util.List;

public interface IZookeeperClientComponent {

    public boolean isLeader();

    public boolean hasValidData();

    public ZookeeperClientEntity getLeader();

    public BaseZookeeperClient getClient();

    public List<DbLogBean> getDatabaseLog(int offset, int limit, String originFilter, String messageFilter, Level level);

    public boolean hasDatabaseLogger();

    public void setHaGroupPort(String haGroup, Integer port);

}
