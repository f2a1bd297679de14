package de.brilaro.cewe.resources;

import de.brilaro.projectmanager.Project;

import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * Ready-made projects (templates) of the resource set, by product and article.
 */
public interface TemplateProvider {

    Result<Project, DSErr> getTemplate(String name);

    List<String> getTemplates(String productName, int articleNo, String styleOption);

    List<String> getTemplates(String productName, int articleNo);
}
