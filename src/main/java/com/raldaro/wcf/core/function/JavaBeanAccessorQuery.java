package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.ParameterizedPreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQueryContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The JavaBeanAccessorQuery query calls a property accessor to get the JavaBean's data.
 * 
 */
public class JavaBeanAccessorQuery implements ParameterizedPreparedQuery {

    private List<?> parameters;
    private PreparedQueryContext preparedQueryContext;

    @Override
    public void init(PreparedQueryContext queryContext) {
        preparedQueryContext = queryContext;
    }

    //run-time parameters
    public void setParameters(@NotNull List<?> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("EmptyMethod")
    public void setTimeRange(@NotNull SpecificTimeRange timeRange) {
    }

    /** Evaluates a property on the java bean and returns the results as a list. */
    public List<?> execute() throws DataSourceException {

        //first parameter is the Java bean
        Object javaBean = parameters.get(0);
        if (javaBean == null) return null; //error handling - I don't know the property is expected to be a list, so I can't return an empty list safely

        if(javaBean instanceof TimeRange){
            Calendar now = preparedQueryContext.getNow();
            TimeRange timeRangeObject = (TimeRange) javaBean;
            javaBean = timeRangeObject.createTimeRange(now);
        }

        //second parameter is the property name
        String property = (String) parameters.get(1);

         //use java bean property utilities to evaluate the property
        try {
            Object obj = PropertyUtils.getProperty(javaBean, property);
            if (obj instanceof List) return (List<?>) obj;
            return Collections.singletonList(obj); //Box single objects
        } catch (Exception e) {
            throw new DataSourceException("Failed to evaluate property: " + property, e);
        }
    }

}
