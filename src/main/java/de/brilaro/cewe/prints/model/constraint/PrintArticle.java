package de.brilaro.cewe.prints.model.constraint;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.property.Predicate;
import de.brilaro.property.PropertiesContext;

/**
 * Checks one print only: the article id must be present, and matrix and width must agree when a
 * resource is set. The third argument is ignored.
 */
public class PrintArticle implements Predicate<Print, Object> {

    @Override
    public boolean apply(PropertiesContext propertiesContext, Print print, Object o) {
        // article id must be set
        if(print.articleId().isEmpty()){
            return false;
        }

        // if a resource is set, matrix and width must either both be set or both be empty
        if(print.resource().isPresent()){
            // A resource with only one of matrix or width set fails. Without a resource, matrix
            // and width are not checked.
            if(print.matrix().isEmpty() != print.width().isEmpty()){
                return false;
            }
        }


        return true;
    }

    @Override
    public String toString() {
        return "1) an article id may not be null\n2) if a resource is set, either  matrix and width must be null or all three must be set\n";
    }
}
