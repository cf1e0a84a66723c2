/*
 * Declares the persistence operations for deploy records: lookups and searches returning
 * Crawler_DeployTable rows, conversion to DeployInfo, inserts and updates from either a raw record
 * or a CrawlTaskBuilder, and string-returning queries used by DeployApi.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_DeployTable;

import java.util.List;
import java.util.Map;

public interface DeployTableDao {
    Crawler_DeployTable findById(Long id);
    List<Crawler_DeployTable> findAll();

    List<Crawler_DeployTable> findByGroup(Long formId);
    List<Crawler_DeployTable> search(Long formId, String category, String keys);
    Crawler_DeployTable findDefault();
    boolean existsById(Long id);
    Long insert(Crawler_DeployTable record);
    boolean updateRecord(Crawler_DeployTable obj);
    boolean deleteById(Long id);

    /**
     * DeployApi calls this with a null id when creating and with the record's id when updating.
     */
    boolean existsByName(Long id, Long formId, String name);
    DeployInfo convert(Crawler_DeployTable record);

    List<DeployInfo> listBySiteAndType(Long formId, String engine);
    DeployInfo findStatus(Long id);
    Long insertTask(CrawlTaskBuilder task);

    Map<String, String> getSummary(Long formId, String engine);

    boolean updateTask(CrawlTaskBuilder task);
    String query(Long id);
    String queryAll();
    String test(Long formId, Long searchFormId);
    String queryByXpath(Long deployId, String xpath);
}
