/*
 * Exposes create, read, update, delete and test operations for deploy records, each delegating to
 * the deploy DAO looked up from the held AppContext on every call. Create and update validate in
 * the same order: reject a blank name, reject a name already taken within the form, then force any
 * status other than ACTIVE to INACTIVE before packing all fields into a CrawlTaskBuilder. The
 * accountId parameter is accepted by every public method but read by none of them.
 */
package crawler.task;

import java.io.Serializable;

public class DeployApi extends ApiBase implements Serializable {
    private static final long serialVersionUID = 7072083954106483420L;
    
    /**
     * The only instance state; getAppContext hands it to the base class, and each method fetches
     * the DAO through it instead of keeping a DAO reference.
     */
    private AppContext serviceLocator;

    public DeployApi(AppContext serviceLocator) {
        super();
        this.serviceLocator = serviceLocator;
    }

    /**
     * Returns the DAO's string form of one record; the shape of that string is decided by the DAO.
     */
    public String query(Long accountId, Long id) {
        return serviceLocator.getDaoFactory().getDeployDao().query(id);
    }

    public String query(Long accountId) {
        return serviceLocator.getDaoFactory().getDeployDao().queryAll();
    }

    /**
     * formId is ignored, so deletion goes by id alone, and the DAO's boolean is returned
     * unchanged.
     */
    public Boolean remove(Long accountId, Long formId, Long id) {
        return serviceLocator.getDaoFactory().getDeployDao().deleteById(id);
    }

    public Long create(
        Long accountId,
        String category,
        String engine,
        String scope,
        Long formId,
        String name,
        String description,
        Long grantPublic,
        Long grantPattern,
        String domain,
        Long grantUsers,
        String token,
        Long ratePerMinute,
        String accessKey,
        String executableType,
        String status,
        String logFormat,
        Long limit,
        String script,
        String endpoints,
        Long retryCount,
        String tagSelector,
        String credential,
        Integer isTemplate) {
        // A null or whitespace-only name such as "   " fails here, before the DAO is touched.
        if (name == null || "".equals(name.trim())) {
            throw new BusinessException(Messages.get("name.null"));
        } else {
            DeployTableDao deployDao = serviceLocator.getDaoFactory().getDeployDao();
            // Create passes null as the id to the name check, where update passes the record's own
            // id.
            if (deployDao.existsByName(null, formId, name)) {
                throw new BusinessException(Messages.get("isExist.name"));
            }
            // Anything other than exactly "ACTIVE", including null or lowercase "active", is
            // stored as INACTIVE.
            if (!DeployStatus.ACTIVE.name().equals(status)) {
                status = DeployStatus.INACTIVE.name();
            }
            // The builder gets a null id, so the new id comes from insertTask; its argument order
            // puts logFormat before accessKey and executableType, which differs from this method's
            // parameter order.
            return deployDao
                .insertTask(
                    new CrawlTaskBuilder(
                        null,
                        category,
                        engine,
                        scope,
                        formId,
                        name,
                        description,
                        grantPublic,
                        grantPattern,
                        domain,
                        grantUsers,
                        token,
                        ratePerMinute,
                        logFormat,
                        accessKey,
                        executableType,
                        status,
                        limit,
                        script,
                        endpoints,
                        retryCount,
                        tagSelector,
                        credential,
                        isTemplate));
        }
    }

    public Boolean update(
        Long accountId,
        Long id,
        String category,
        String engine,
        String scope,
        Long formId,
        String name,
        String description,
        Long grantPublic,
        Long grantPattern,
        String domain,
        Long grantUsers,
        String token,
        Long ratePerMinute,
        String accessKey,
        String executableType,
        String status,
        String logFormat,
        Long limit,
        String script,
        String endpoints,
        Long retryCount,
        String tagSelector,
        String credential,
        Integer isTemplate) {
        if (name == null || "".equals(name.trim())) {
            throw new BusinessException(Messages.get("name.null"));
        } else {
            DeployTableDao deployDao = serviceLocator.getDaoFactory().getDeployDao();
            // Same checks as create, except that this record's id is handed to existsByName.
            if (deployDao.existsByName(id, formId, name)) {
                throw new BusinessException(Messages.get("isExist.name"));
            }
            if (!DeployStatus.ACTIVE.name().equals(status)) {
                status = DeployStatus.INACTIVE.name();
            }
            // Returns whatever updateTask reports; no separate existence check on the id happens
            // here.
            return deployDao
                .updateTask(
                    new CrawlTaskBuilder(
                        id,
                        category,
                        engine,
                        scope,
                        formId,
                        name,
                        description,
                        grantPublic,
                        grantPattern,
                        domain,
                        grantUsers,
                        token,
                        ratePerMinute,
                        logFormat,
                        accessKey,
                        executableType,
                        status,
                        limit,
                        script,
                        endpoints,
                        retryCount,
                        tagSelector,
                        credential,
                        isTemplate));
        }
    }

    /**
     * Only the two form ids are forwarded to the DAO's test.
     */
    public String test(Long accountId, Long formId, Long searchFormId) {
        return serviceLocator.getDaoFactory().getDeployDao().test(formId, searchFormId);
    }

    public String queryByXpath(Long accountId, Long deployId, String xpath) {
        return serviceLocator
            .getDaoFactory()
            .getDeployDao()
            .queryByXpath(deployId, xpath);
    }

    @Override
    protected AppContext getAppContext() {
        return this.serviceLocator;
    }
}
