/*
 * Produces order positions for production. It picks the project's single or multiple document
 * generator, lets that generator produce documents from the ProducerContext, and turns each
 * document into a full position with asOrderPosition. A project with neither abstraction makes the
 * call throw. Only the single-generator path tries to fill in a missing production density on the
 * context before produceDocument receives it.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class OrderTxTProducer implements XTCIProducer {
    @Override
    public List<OrderPosition> produce(ProducerContext ctx, int globalPositionId) throws Exception {
        OrderTxTModelGenerator gen;
        CWProject<?> p = ctx.getProject();
        List<OrderPosition> result;
        if (p.getAbstraction(OrderTxTModelGenerator.class).isPresent()) {
            gen = p.getAbstraction(OrderTxTModelGenerator.class).get();
            // An existing density is kept. Otherwise it is looked up by the article id, which only
            // a ProjectDocument model supplies here; any other model only logs that the generator
            // must set the density.
            if (ctx.getProductionDensity() == null) {
                if (ctx.getProject().getModel().get() instanceof ProjectDocument) {
                    ProjectDocument pd = (ProjectDocument) ctx.getProject().getModel().get();
                    ctx.setProductionDensity(ctx.getCWResources().getConstructionManualsProvider().getProductionDensity(pd.getArticleIdAsInt()));
                } else {
                    LoggerFactory.getLogger(getClass()).warn("cannot derive a ProductionDensity in the current context. Must be set by {}", gen);
                }
            }

            result = new ArrayList<>();
            result.add(gen.produceDocument(ctx, globalPositionId).asOrderPosition());
            return result;
        } else if (p.getAbstraction(OrderTxTMultipleModelGenerator.class).isPresent()) {
            OrderTxTMultipleModelGenerator mGen = p.getAbstraction(OrderTxTMultipleModelGenerator.class).get();

            // This path never derives a density, and it logs this warning on every call.
            LoggerFactory.getLogger(getClass()).warn("cannot derive a ProductionDensity in the current context. Must be set by {}", mGen);

            result = new ArrayList<>();
            for (TxTDocument td : mGen.produceDocument(ctx, globalPositionId)) {
                result.add(td.asOrderPosition());
            }
            return result;
        } else {
            throw new RuntimeException("the projectmanager " + ctx.getProject() + " does not support any known abstraction for xtci");
        }
    }
}
