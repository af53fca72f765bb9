package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.strings.WritableStringLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.util.Filter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module definition that owns its items (views, tasks, queries, renderers, functions, icons,
 * associations, type and unit mappings, files) and its localized strings.
 */
public interface Module extends DataObject {
  //----------------------------------------------------------------------------
  // Constants

  public static final String I18N_PREFIX = "plain.";

  //----------------------------------------------------------------------------
  // Accessors

  /**
   * Gets the fully qualified id of this module.
   *
   * @return the fully qualified id of this module
   */
  @NotNull
  String getFullyQualifiedId();

  /**
   * Null when the module has no parent id set.
   */
  @Nullable
  String getParentId();

  /**
   * Sets the parent's id.
   *
   * @param parentId the parent's id.
   */
  void setParentId(@Nullable String parentId);

  /**
   * Returns the display name using the given locale.
   *
   * @return The display name.
   */
  @NotNull
  String getDisplayName(@NotNull Locale locale);
  
  /**
   * Returns the display name using the system locale.
   *
   * @return The display name.
   */
  @NotNull
  String getDisplayName();

  /**
   * Sets the base display name.
   *
   * @param displayName the base display name.
   */
  void setDisplayName(@NotNull String displayName);

  /**
   * Returns the full name by prepending the prefix.
   */
  @NotNull
  public String getFullyQualifiedName(@NotNull Locale locale);

  /**
   * May return null. There is also a variant with no locale argument.
   */
  @Nullable
  String getContextHelp(@NotNull Locale locale);

  @Nullable
  String getContextHelp();

  /**
   * Null is accepted.
   */
  void setContextHelp(@Nullable String contextHelp);

  /**
   * Returns the comments using the given locale.
   *
   * @return the comments using the given locale.
   */
  @Nullable
  String getComments(@NotNull Locale locale);
  
  /**
   * Returns the comments using the system locale.
   *
   * @return the comments using the system locale.
   */
  @Nullable
  String getComments();

  /**
   * Sets the base comments.
   *
   * @param comments the base comments.
   */
  void setComments(@Nullable String comments);

  /**
   * Gets the file name of the module logo.
   *
   * @return The file name of the module logo.
   */
  @Nullable
  String getLogo();

  /**
   * Sets the module logo file name.
   *
   * @param logo the module logo.
   */
  void setLogo(@Nullable String logo);

  /**
   * Gets the logo's alt text using the given locale.
   *
   * @param locale
   * @return The logo alt text.
   */
  @Nullable
  String getLogoAlt(@NotNull Locale locale);

  /**
   * Sets the base logo alt text.
   *
   * @param logoAlt the base logo alt text.
   */
  void setLogoAlt(@Nullable String logoAlt);

  /**
   * May return null. The setter below takes only the view's id, not a View.
   */
  @Nullable
  View getMainView();
  
  void setMainViewId(@Nullable String mainViewId);

  /**
   * Returns true if this module can be modified by the user.
   *
   * @return True if this module is modifiable by the user.
   */
  boolean isUser();

  /**
   * Writable string source backing this module's localized text.
   */
  WritableStringLoader getResourceBundle();

  /**
   * Both locale and key are required. appDomain may be null, and the result may be null.
   */
  @Nullable
  String getString(@NotNull Locale locale, @NotNull String key,
                   @Nullable String appDomain);

  /**
   * A null string is accepted.
   */
  void setString(@NotNull String key, @Nullable String string);

  /**
   * Requires both prefix and string. The result is nullable, so callers must handle a null key.
   */
  @Nullable
  String addStringWithKeyPrefix(@NotNull String prefix, @NotNull String string);

  /**
   * May return null rather than an empty map.
   */
  @Nullable
  Map<Object, Object> getResourceBundleProperties();

  /**
   * Requires non-null properties.
   */
  void setBaseResourceBundleProperties(@NotNull Properties props);

  /**
   * Returns a {@link String} describing why the module cannot be stored.
   * If the module can be stored, then null is returned.
   */
  @Nullable
  String canStoreFiles(Locale locale);

  /**
   * Returns a {@link String} describing why the module namespace cannot be stored.
   * If the module namespace can be stored, then null is returned.
   */
  @Nullable
  String canStoreNamespace(Locale locale);

  /**
   * Returns a {@link String} describing why the module cannot be stored.
   * If the module can be stored, then null is returned.
   */
  @Nullable
  String canStore(Locale locale);

  /**
   * Persists the module's non-XML information to the appropriate files.
   *
   * @throws java.io.IOException If the fails cannot be successfully saved.
   */
  void storeResources() throws IOException;

  /**
   * Persists the module.
   *
   * @throws java.io.IOException If the fails cannot be successfully saved.
   */
  void store() throws IOException;
  
  /**
   * Gets the public string resource bundle for this module.
   *
   * @param locale the locale to get the strings for.
   * @return the resource bundle, possibly empty.
   */
  @NotNull
  ResourceBundle getPublicResourceBundle(@NotNull Locale locale);

  /**
   * Returns the module version.
   *
   * @return The module version.
   */
  @NotNull
  String getVersion();

  /**
   * Gets the roles associated with this module.
   *
   * @return Set of roles restricted on the module.
   */
  @NotNull
  Set<String> getRelevantRoles();

  /**
   * Sets which roles are associated with this module.
   */
  void setRelevantRoles(@Nullable Collection<String> roles);

  /**
   * Gets the roles that are allowed to view this module.
   *
   * @return Set of roles allowed to view the module.
   */
  @NotNull
  Set<String> getAllowedRoles();

  /**
   * Sets which roles may use this module.
   */
  void setAllowedRoles(@Nullable Collection<String> roles);


  /**
   * @return Returns true if both modules are descendents (direct or otherwise) of the same module.
   */
  boolean hasCommonAncestor(@NotNull Module module);
  
  /**
   * The parameter carries no nullness annotation, unlike addDefinition and replaceDefinition.
   */
  boolean containsDefinition(Definition def);

  void addDefinition(@NotNull Definition def);

  void replaceDefinition(@NotNull Definition def);

  /**
   * Never returns null. A missing type/id pair is reported with DefinitionNotFoundException.
   */
  @NotNull
  Definition getDefinition(@NotNull ModuleItemType type,
                           @NotNull String id)
      throws DefinitionNotFoundException;

  /**
   * The element type is inferred at the call site from T; the result is never null.
   */
  @NotNull
  <T extends ModuleItem> Collection<T>
  getDefinitions(@NotNull ModuleItemType type);

  /**
   * Returns null when no entity of this type has the given originating UUID.
   */
  @Nullable
  Entity getEntityByOriginatingUuid(@NotNull ModuleItemType type,
                                    @NotNull UUID originUuid);

  void removeDefinition(@NotNull ModuleItemType type, @NotNull String id);

  /**
   * Numeric counter that goes with getNextId and updateLastEntityId below.
   */
  int getLastEntityId();

  /**
   * Returns the next available id.
   *
   * @return The next available id.
   */
  public String getNextId(@NotNull ModuleItemType type);

  /**
   * Takes the entity id as a String, although getLastEntityId returns an int.
   */
  void updateLastEntityId(String entityId);

  /**
   * Lookup by id throws DefinitionNotFoundException instead of returning null. The same holds for
   * getTask, getQuery, getRenderer, getFunction, getIcon, getAssociation, getTypeMapping and
   * getUnitMapping.
   */
  @NotNull
  View getView(@NotNull String viewId) throws DefinitionNotFoundException;

  /**
   * Lookups by originating UUID return null when nothing matches. This applies to every item kind
   * below.
   */
  @Nullable
  View getViewByOriginatingUuid(@NotNull UUID originUuid);

  /**
   * Takes an originating UUID and may return null. The same holds for each *OriginatingUuidCleared
   * method below.
   */
  @Nullable
  View viewOriginatingUuidCleared(@NotNull UUID originUuid);

  /**
   * Returns a list of views contained in the current module.
   *
   * @return A list of views contained in current module.
   */
  @NotNull
  List<View> getViews();

  /**
   * Returns a list of views.
   *
   * @return A list of views
   */
  @NotNull
  List<View> getViews(boolean withCategory);

  /**
   * Returns a list of composite views.
   *
   * @return A list of composite views contained in current module.
   */
  @NotNull
  List<CompositeView> getCompositeViews();

  void addView(@NotNull View view);

  public void replaceView(@NotNull View view);

  void removeView(@NotNull String name);

  /**
   * Never returns null; a missing task throws DefinitionNotFoundException.
   */
  @NotNull
  Task getTask(@NotNull String entityId)
    throws DefinitionNotFoundException;

  @Nullable
  Task getTaskByOriginatingUuid(@NotNull UUID originUuid);

  @Nullable
  Task taskOriginatingUuidCleared(@NotNull UUID originUuid);

  @NotNull
  List<Task> getTasks();

  void addTask(@NotNull Task task);

  void removeTask(@NotNull String entityId);

  @NotNull
  QueryEntity getQuery(@NotNull String entityId)
    throws DefinitionNotFoundException;

  @Nullable
  QueryEntity getQueryByOriginatingUuid(@NotNull UUID originUuid);

  @Nullable
  QueryEntity queryOriginatingUuidCleared(@NotNull UUID originUuid);

  @NotNull
  List<QueryEntity> getQueries();

  void addQuery(@NotNull QueryEntity queryEntity);

  void removeQuery(@NotNull String entityId);

  @NotNull
  RendererEntity getRenderer(@NotNull String entityId)
    throws DefinitionNotFoundException;

  @Nullable
  RendererEntity getRendererByOriginatingUuid(@NotNull UUID originUuid);

  @Nullable
  RendererEntity rendererOriginatingUuidCleared(@NotNull UUID originUuid);

  @NotNull
  List<RendererEntity> getRenderers();

  void addRenderer(@NotNull RendererEntity renderer);

  void replaceRenderer(@NotNull RendererEntity renderer);

  void removeRenderer(@NotNull String entityId);

  @NotNull
  Function getFunction(@NotNull String entityId)
    throws DefinitionNotFoundException;

  @Nullable
  Function getFunctionByOriginatingUuid(@NotNull UUID originUuid);

  @Nullable
  Function functionOriginatingUuidCleared(@NotNull UUID originUuid);

  @NotNull
  List<Function> getFunctions();

  void addFunction(@NotNull Function function);

  void removeFunction(@NotNull String entityId);

  @NotNull
  Icon getIcon(@NotNull String entityId)
    throws DefinitionNotFoundException;

  @Nullable
  Icon getIconByOriginatingUuid(@NotNull UUID originUuid);

  @Nullable
  Icon iconOriginatingUuidCleared(@NotNull UUID originUuid);

  @NotNull
  List<Icon> getIcons();

  void addIcon(@NotNull Icon icon);

  void removeIcon(@NotNull String entityId);

  @NotNull
  Association getAssociation(@NotNull String entityId)
    throws DefinitionNotFoundException;

  @Nullable
  Association getAssociationByOriginatingUuid(@NotNull UUID originUuid);

  @Nullable
  Association associationOriginatingUuidCleared(@NotNull UUID originUuid);

  @NotNull
  List<Association> getAssociations();

  void addAssociation(@NotNull Association association);

  void removeAssociation(@NotNull String entityId);

  @NotNull
  List<TypeMapping> getTypeMappings();

  @NotNull
  TypeMapping getTypeMapping(@NotNull String entityId)
    throws DefinitionNotFoundException;

  void addTypeMapping(@NotNull TypeMapping typeMapping);

  void removeTypeMapping(@NotNull String entityId);

  @NotNull
  List<UnitMapping> getUnitMappings();

  @NotNull
  UnitMapping getUnitMapping(@NotNull String entityId)
    throws DefinitionNotFoundException;

  void addUnitMapping(@NotNull UnitMapping unitMapping);

  void removeUnitMapping(@NotNull String entityId);

  @NotNull
  List<FileModuleItem> getFiles();

  /**
   * Never returns null; the filter is required.
   */
  @NotNull
  List<String> readFiles(@NotNull Filter<String> filter);

  /**
   * Locale is not annotated and may be passed without a nullness guarantee. Messages are reported
   * through the required list.
   */
  void storeFile(@NotNull FileItem file, @NotNull String fileName,
                 Locale locale, @NotNull List<String> messages);

  void fileUpdated(@NotNull String fileName);

  void fileRemoved(@NotNull String fileName);

  //----------------------------------------------------------------------------
  // Methods

  /**
   * @return Returns the {@link ModuleSuite} that this
   * {@link Module} belongs to.
   */
  @NotNull
  public ModuleSuite getSuite();

  /**
   * Adds matches to the caller-supplied results list rather than returning a new one.
   */
  public void search(@NotNull SearchCriteria criteria,
                     @NotNull List<SearchResult> results, Locale locale);

  /**
   * Lifecycle hooks with no arguments and no checked exceptions.
   */
  void postLoad();
  void postUnload();

}
