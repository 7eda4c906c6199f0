/*
 * Serves the ZooKeeper console page at /console. init looks up the component and its client from
 * the service registry once, at startup. Each GET then tells the "zookeeper/index" view whether a
 * database logger is configured and returns that view name.
 */
package com.garnolor.zookeeper;

import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.BaseController;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * MVC controller of zookeeper UI.
 */
@Controller
@RequestMapping("/console")
public class ZookeeperMvcController extends BaseController {
    private BaseZookeeperClient zookeeperClient;

    @Autowired
    private ServletContext servletContext;

    @Autowired
    public ZookeeperMvcController(IServerConfig serverConfig) {
        super(serverConfig);
    }


    private IZookeeperClientComponent zookeeperComponent;

    @PostConstruct
    private void init() throws ConfigException {
        zookeeperComponent = serverConfig.getServiceRegistry().findService(IZookeeperClientComponent.class);
        // Guards against a null component before calling getClient. A missing component or a null
        // client both end in the same ConfigException, which stops startup.
        zookeeperClient = zookeeperComponent == null ? null : zookeeperComponent.getClient();

        if (zookeeperClient == null) {
            throw new ConfigException("IZookeeperClientComponent not found");
        }
    }

    @RequestMapping(value = "", method = RequestMethod.GET)
    public String nodes(Model model, HttpServletRequest req) {
        // hasDatabaseLogger is asked again on every request, so the attribute shows the
        // component's state at the moment the page is rendered.
        model.addAttribute("databaseLoggerConfigured", zookeeperComponent.hasDatabaseLogger());
        return "zookeeper/index";
    }
}
