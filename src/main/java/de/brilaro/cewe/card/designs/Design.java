package de.brilaro.cewe.card.designs;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A card design (designs/elements/&lt;element id&gt; of the resources): one artwork per card
 * side, each file named after its side ("Exterior_Front0.jpg", "Interior_Back0.png" ...).
 * Applying it copies the artworks into the project and lays each under its side as production
 * background filling the bleed.
 */
public class Design {

    private static final String AREA_PREFIX = "design_";

    private final DesignsProvider.DesignDefinition mDefinition;
    private final List<DTO> mFiles;

    public Design(CWResources factory, DesignsProvider.DesignDefinition definition) throws DesignException {
        mDefinition = definition;
        mFiles = listFiles(factory.getResources(), definition.getDesignPath());
        if (mFiles.isEmpty()) {
            throw new DesignException("design " + definition.getDesignId() + " has no artwork");
        }
    }

    private static List<DTO> listFiles(DataSource ds, Path dir) throws DesignException {
        Result<List<DTO>, DSErr> list = DS.list(ds, dir);
        if (list.hasErr()) {
            throw new DesignException(list.getErr().asException());
        }
        List<DTO> files = new ArrayList<>();
        for (DTO dto : list.get()) {
            Path p = dto.get(DTPath.class, null);
            if (p == null) {
                continue;
            }
            if (p.getName().contains(".")) {
                files.add(dto);
            } else {
                files.addAll(listFiles(ds, p));
            }
        }
        return files;
    }

    public int getDesignElementId() {
        return mDefinition.getDesignElementId();
    }

    public String getDesignId() {
        return mDefinition.getDesignId();
    }

    /**
     * Copies the artwork of each given side into the project data (design/&lt;file&gt;) and puts
     * it as production background on that side, replacing an earlier design. Sides without an
     * artwork stay as they are.
     */
    public void applyToPPM(CWResources factory, ProjectDocumentCard doc, GroupId[] sides, DataSource projectData) throws DesignException {
        for (GroupId side : sides) {
            if (!doc.hasGroup(side)) {
                continue;
            }
            DTO file = fileOf(side);
            if (file == null) {
                continue;
            }
            Path source = file.get(DTPath.class, null);
            Path target = Path.create("design", source.getName());
            Result<Long, DSErr> copy = DS.copyBlob(factory.getResources(), source, projectData, target);
            Result<DTO, DSErr> dto = copy.ifOk(n -> DS.get(projectData, target));
            if (dto.hasErr()) {
                throw new DesignException(dto.getErr().asException());
            }
            Id id = dto.get().get(DTId.class).get();
            doc.removeArea(AREA_PREFIX + side);
            RectF bleed = doc.getPlaneBounds(side, PlaneType.SinglePageBleed);
            if (bleed == null) {
                bleed = doc.getPlaneBounds(side, PlaneType.SinglePageCut);
            }
            Area a = doc.addArea(side, SubGroupId.BACKGROUND(), AREA_PREFIX + side, AreaType.ProductionBackground);
            a.set(bleed);
            AreaProductionBackground bg = a.getAbstraction(AreaProductionBackground.class);
            bg.setBackground(id);
            bg.setAlignment(BackgroundAlignment.CENTER2);
        }
    }

    private DTO fileOf(GroupId side) {
        for (DTO f : mFiles) {
            String name = f.get(DTPath.class, null).getName();
            if (name.substring(0, name.lastIndexOf('.')).equals(side.toString())) {
                return f;
            }
        }
        return null;
    }

    /**
     * A design could not be read or applied.
     */
    public static class DesignException extends Exception {
        public DesignException(String message) {
            super(message);
        }

        public DesignException(Throwable cause) {
            super(cause);
        }
    }
}
