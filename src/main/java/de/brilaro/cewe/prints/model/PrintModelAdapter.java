/*
 * Presents a PrintCollection as a PrintsOrderModel by pairing each stored print with its article's
 * construction manual. Sizes and resolution come from the manual, not from the print's own width
 * property.
 */
package de.brilaro.cewe.prints.model;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.prints.PrintsOrderModel;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class PrintModelAdapter implements PrintsOrderModel
{
    private final PrintCollection   model;
    private final CWResources              cwResources;

    public PrintModelAdapter(CWResources cwResources, PrintCollection model)
    {
        this.model = model;
        this.cwResources = cwResources;
    }
    /**
     * Builds a new list on each call, one entry per print in collection order.
     */
    @Override
    public List<OrderAbsModelPrint>   getPrints() throws EntityNotFoundException
    {
        List<OrderAbsModelPrint> prints = new ArrayList<>();


        for (Print printAM : this.model.prints())
        {
            Id res = printAM.resource().get();

            // The article id is stored as text and must be a decimal integer; otherwise parseInt
            // throws NumberFormatException and no list is returned.
            int articleId = Integer.parseInt(printAM.articleId().get());

            ConstructionManualPrint cmp = cwResources.getConstructionManualsProvider().getConstructionManualPrint(articleId);


            Scalar<Scalar.UnitLength> widthLength  = cmp.getWidth();
            Scalar<Scalar.UnitLength> heightLength = cmp.getHeight();

            OrderAbsModelPrint orderAbsModelPrint = new OrderAbsModelPrint(
                    articleId
                    ,res
                    ,printAM.quantity().get()
                    ,widthLength
                    ,heightLength
            );

            prints.add(orderAbsModelPrint);
        }

        return prints;
    }

    @Override
    public Scalar<Scalar.UnitDensity> getResolution(int articleId) throws EntityNotFoundException
    {
        ConstructionManualPrint cmp = cwResources.getConstructionManualsProvider().getConstructionManualPrint(articleId);
        float density = cmp.getDensity().getProduction();
        // The production density is multiplied by 10 and tagged as dots per millimetre, so a
        // production value of 30 becomes 300.
        return Scalar.UnitDensity.density(density*10f, Scalar.UnitDensity.DotsPerMillimeter);
    }
}
