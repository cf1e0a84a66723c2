/*
 * Turns stored crawl data rows into a JSON array with one object per row, choosing and renaming
 * fields through the site's "json" field mapping. It reports its content type as JSON in UTF-8.
 */
package crawler.task;

import com.soso.crawler.bean.DataBean;
import com.soso.crawler.model.Crawler_CrawlDataTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonDataExporter implements ContentRenderer {

    private AppContext registry;

    public JsonDataExporter(AppContext appContext){
        this.registry = appContext;
    }
    @Override
    public String render(List<Crawler_CrawlDataTable> dataBeans,Long siteId){
        JsonUtil jsonUtil = new JsonUtil<List<DataBean>>(){};
        Map<String, String> fieldMapping = registry.getFieldMappingService().getFieldMapping(siteId,"json");
        List<Map<String,String>> rootList = new ArrayList<Map<String,String>>();
        // With a null or empty list, rootList stays empty. A row whose decoded data is null or
        // empty adds no object, so the output can hold fewer objects than there are rows.
        if(dataBeans != null && !dataBeans.isEmpty()){
            for(Crawler_CrawlDataTable data : dataBeans){
                List<DataBean> datas = (List<DataBean>) jsonUtil.fromJson(data.getData().getValue());
                if(datas == null || datas.isEmpty()) continue;
                Map<String,String> row = new LinkedHashMap<String,String>();
                // The id goes in first and LinkedHashMap keeps insertion order, so each object
                // starts with id. A field named or mapped to "id" replaces it, and a later field
                // with the same key replaces an earlier one. For example, mapping {title=headline}
                // on row 7 with fields title=A and price=5 gives {"id":"7","headline":"A"}.
                row.put("id",data.getId().toString());
                for(DataBean dataBean : datas){
                    String key = "";
                    // With a field mapping, only mapped fields are exported, under their mapped names
                    if(fieldMapping != null && !fieldMapping.isEmpty()){
                        if(!fieldMapping.containsKey(dataBean.getName())){
                            continue;
                        }else{
                            key = fieldMapping.get(dataBean.getName());
                        }
                    }else{
                        key = dataBean.getName();
                    }
                    row.put(key, dataBean.getValue());
                }
                rootList.add(row);
            }
        }
        return JsonUtil.toJson(rootList);
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

}
