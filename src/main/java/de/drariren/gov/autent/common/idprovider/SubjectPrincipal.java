package de.drariren.gov.autent.common.idprovider;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * the subject principle that has an additional flag indicating if it is to be used persistently as a user identifier.
 */
public class SubjectPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * the name.
     */
    private final String name;

    /**
     * true, if the subject can and should be used as persistent user identifier.
     */
    private final boolean persistent;

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A null name adds 0, which matches the null-tolerant equals below.
        return Objects.hashCode(name) + Boolean.hashCode(persistent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses exact class comparison, so a subclass instance never equals a SubjectPrincipal,
        // even with the same name and flag.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SubjectPrincipal other = (SubjectPrincipal) obj;
        return Objects.equals(name, other.name) && persistent == other.persistent;
    }

    /**
     * get the name.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Constructor.
     *
     * @param name       the name
     * @param persistent the peristent flag
     */
    public SubjectPrincipal(String name, boolean persistent) {
        this.name = name;
        this.persistent = persistent;
    }

    /**
     * @return true if the subject is a persisten user id
     */
    public boolean isPersistent() {
        return persistent;
    }
}
