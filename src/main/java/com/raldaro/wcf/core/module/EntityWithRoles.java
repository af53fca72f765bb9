package com.raldaro.wcf.core.module;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entities displayed in the user interface should have a set of roles that are relevant and a set of roles that permission is granted to.
 */
public interface EntityWithRoles
{

	/**
	 * May be null. Relevant roles are those that may be granted permission, and allowed roles are
	 * those that hold it. Both getters are non-null while both setters accept null.
	 */
	@Nullable
	public Module getModule();


	/**
	 * Get all the roles to which permission may be granted for this entity.
	 * 
	 * @return the Set containing all roles to which permission may be granted.
	 * @see #setRelevantRoles(java.util.Collection)
	 */
	@NotNull
	public Set<String> getRelevantRoles();


	/**
	 * Sets roles to which this entity applies.
	 * @param roles roles to which this entity applies.
	 * 
	 * @see #getRelevantRoles()
	 */
	public void setRelevantRoles (@Nullable Collection<String> roles);


	/**
	 * Get all the roles which have permission for this entity.
	 * 
	 * @return the Set containing all roles that have permission for the entity
	 * @see #setAllowedRoles(Collection)
	 */
	@NotNull
	public Set<String> getAllowedRoles();


	/**
	 * Sets roles which have permission for this entity.
	 * 
	 * @param roles roles which have permission for this entity.
	 * @see #getAllowedRoles()
	 */
	public void setAllowedRoles (@Nullable Collection<String> roles);

}
