package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSource;

/**
 * Base of the order success screen: what is done once per order after the purchase (usage tracking, the order
 * information written into the ordered projects).
 */
public abstract class AbsUIS_OrderSuccess<UICtrl extends UIController<?>, Act extends AbsActivityCewe<?>> extends AbsUIS<UICtrl, Act> {

    public AbsUIS_OrderSuccess(UICtrl controller, String entrance) throws SwitchingException {
        super(controller, "ordersuccess");
        LoggerFactory.getLogger(getClass()).info("order success, entered: {}", entrance);
    }

    @Override
    public String getName() {
        return "ordersuccess";
    }

    /**
     * Reports an ordered video (H.264, in a project with video properties) once.
     */
    protected void trackH264Usage(List<String> contentIds) {
        for (String id : contentIds) {
            Result<? extends CWProject, ?> r = getController().getWorkspace().load(id);
            if (r.isOk() && r.get().getModel().get() instanceof ProjectDocument
                    && !((ProjectDocument) r.get().getModel().get()).getProperties(PropertiesVideo.class).isEmpty()) {
                getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventH264VideoOrdered();
                return;
            }
        }
    }

    /**
     * Writes into each ordered project the order information (order id, time, hash) of the orders it was in.
     */
    protected void writeOrderInformationToProjects(Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIds) {
        if (orderInformationToProjectIds == null) {
            return;
        }
        Map<String, List<DTOrderInformation.CWOrderInfomation>> byProject = new HashMap<>();
        for (Map.Entry<DTOrderInformation.CWOrderInfomation, Set<String>> e : orderInformationToProjectIds.entrySet()) {
            for (String projectId : e.getValue()) {
                byProject.computeIfAbsent(projectId, k -> new ArrayList<>()).add(e.getKey());
            }
        }
        for (Map.Entry<String, List<DTOrderInformation.CWOrderInfomation>> e : byProject.entrySet()) {
            Result<? extends CWProject, ?> r = getController().getWorkspace().load(e.getKey());
            if (r.hasErr()) {
                LoggerFactory.getLogger(getClass()).warn("cannot write the order information into {}", e.getKey());
                continue;
            }
            DTOrderInformation info = new DTOrderInformation(DTOrderInformation.CWOrderInformations.create(e.getValue().toArray(new DTOrderInformation.CWOrderInfomation[0])));
            Result res = DS.executeTransaction(r.get().getData(), DataSource.IsolationLevel.Default, t -> CWProjectIndex.writeProjectOrderInformations(t, info));
            if (res.hasErr()) {
                LoggerFactory.getLogger(getClass()).warn("cannot write the order information into {}: {}", e.getKey(), res.getErr());
            }
        }
    }

    @Override
    protected void release() {
    }
}
