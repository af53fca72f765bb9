// Stand-in for the monitoring server's data source (the data source type "sample" that FeedServlet's test driver
// names), which this program shows but does not hold: its instances read their hosts and metrics from a data file of
// the WCF home, data/sample/<instance id>.xml. Named in the README.
package com.raldaro.wcf.sampleds;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceEditor;
import com.raldaro.wcf.data.datasource.DataSourceFactory;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The type and factory of the sample data sources. Their objects' types are the namespace "monitoring"
 * (META-INF/wcf-datasource/monitoring/types.xml), as the namespace "sample" is the sample module's.
 */
public class SampleDataSourceType implements DataSourceType, DataSourceFactory {
  public static final String TYPE_ID = "sample";
  public static final Namespace NS = XmlTypeLoader.loadTypes("monitoring", SampleDataSourceType.class.getClassLoader());

  @NotNull
  public String getId() {
    return TYPE_ID;
  }

  @NotNull
  public String getDisplayName(@NotNull Locale locale) {
    return NS.getDisplayName(locale);
  }

  @NotNull
  public String getDescription(@NotNull Locale locale) {
    return NS.getDescription(locale);
  }

  public DataSourceEditor getEditor() {
    return null;
  }

  @NotNull
  public Type getDataObjectRootType() {
    return NS.getType("Root");
  }

  public List<?> executeQuery(@NotNull QueryInfo queryInfo) {
    // The views reach the hosts through data object runtime values, not through queries.
    return null;
  }

  /**
   * Reads the instance's data file (group data:sample of the persistence service, named by the instance id).
   */
  @NotNull
  public DataSource createDataSource(@NotNull String id, @NotNull Map<String, String> properties) throws DataSourceException {
    InputStream is = null;
    try {
      is = Registry.getInstance(PersistenceService.class).get("data:" + TYPE_ID, id + ".xml");
      SampleDataObject root = new SampleDataObject(getDataObjectRootType(), id, null, null, SampleDataSource.ROOT_ID);
      root.read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement());
      return new SampleDataSource(id, root);
    } catch (IOException e) {
      throw new DataSourceException("Error reading the data file of " + TYPE_ID + ':' + id, e);
    } catch (Exception e) {
      throw new DataSourceException("Error in the data file of " + TYPE_ID + ':' + id, e);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
}
