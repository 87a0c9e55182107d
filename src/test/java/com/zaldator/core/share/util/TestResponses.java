/*
 * Replaces the JAX-RS runtime so that code which builds a Response can run in a plain test JVM.
 * install sets the process-wide delegate, after which Response's static factory methods get a
 * Builder. The Builder records status, entity and headers, and build hands them to a TestResponse
 * that only returns them. Builder and header-delegate methods outside that set throw
 * UnsupportedOperationException. The other response getters either return null, false or -1, or
 * throw.
 */
package com.zaldator.core.share.util;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

/**
 * The tests' JAX-RS runtime, for the beans that answer with a Response outside the server: a
 * response holds its status, entity and headers, nothing more.
 */
public class TestResponses extends RuntimeDelegate {

    /** Makes this the JAX-RS runtime of the tests. */
    public static void install() {
        // The delegate is static and global, so install must run before any Response.status, ok or
        // similar call.
        RuntimeDelegate.setInstance(new TestResponses());
    }

    @Override
    public Response.ResponseBuilder createResponseBuilder() {
        // Each call gives a fresh builder, so separately built responses start from separate
        // state.
        return new Builder();
    }

    @Override
    public UriBuilder createUriBuilder() {
        // Only response building is supported; asking for a URI builder fails at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public Variant.VariantListBuilder createVariantListBuilder() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T createEndpoint(Application application, Class<T> endpointType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
        // Header values are written out with String.valueOf and never parsed back; fromString
        // throws.
        return new HeaderDelegate<T>() {
            @Override
            public T fromString(String value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String toString(T value) {
                return String.valueOf(value);
            }
        };
    }

    @Override
    public Link.Builder createLinkBuilder() {
        throw new UnsupportedOperationException();
    }

    private static class Builder extends Response.ResponseBuilder {

        /**
         * 200 applies when status is never called.
         */
        private int status = 200;
        private Object entity;
        /**
         * Keeps every value added for a header name, in insertion order.
         */
        private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();

        @Override
        public Response build() {
            // The response takes this builder's own header map, not a copy, so headers added
            // through the builder after build also appear on the built response.
            return new TestResponse(status, entity, headers);
        }

        @Override
        @SuppressWarnings("MethodDoesntCallSuperMethod")
        public Response.ResponseBuilder clone() {
            // The clone gets its own header map holding the same values, so headers added to
            // either builder afterwards stay apart; the entity object itself is shared.
            Builder copy = new Builder();
            copy.status = status;
            copy.entity = entity;
            copy.headers.putAll(headers);
            return copy;
        }

        @Override
        public Response.ResponseBuilder status(int status) {
            this.status = status;
            return this;
        }

        @Override
        public Response.ResponseBuilder status(int status, String reasonPhrase) {
            // The reason phrase is dropped; getStatusInfo later supplies the standard phrase for
            // known codes and an empty one otherwise.
            return status(status);
        }

        @Override
        public Response.ResponseBuilder entity(Object entity) {
            this.entity = entity;
            return this;
        }

        @Override
        public Response.ResponseBuilder entity(Object entity, Annotation[] annotations) {
            // Annotations are ignored; only the entity is kept.
            return entity(entity);
        }

        @Override
        public Response.ResponseBuilder header(String name, Object value) {
            // add appends, so calling header twice with one name keeps both values;
            // getHeaderString returns the first.
            headers.add(name, value);
            return this;
        }

        @Override
        public Response.ResponseBuilder type(MediaType type) {
            // The MediaType object itself is stored as the Content-Type value.
            return header("Content-Type", type);
        }

        @Override
        public Response.ResponseBuilder type(String type) {
            return header("Content-Type", type);
        }

        @Override
        public Response.ResponseBuilder allow(String... methods) {
            // Allow, cache, encoding, language, cookie, date, location, tag, variant and link
            // settings are not modelled; each of these builder methods throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder allow(Set<String> methods) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder cacheControl(CacheControl cacheControl) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder encoding(String encoding) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder replaceAll(MultivaluedMap<String, Object> headers) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder language(String language) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder language(Locale language) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder variant(Variant variant) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder contentLocation(URI location) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder cookie(NewCookie... cookies) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder expires(Date expires) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder lastModified(Date lastModified) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder location(URI location) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder tag(EntityTag tag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder tag(String tag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder variants(Variant... variants) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder variants(java.util.List<Variant> variants) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder links(Link... links) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder link(URI uri, String rel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Response.ResponseBuilder link(String uri, String rel) {
            throw new UnsupportedOperationException();
        }
    }

    private static class TestResponse extends Response {

        private final int status;
        private final Object entity;
        private final MultivaluedMap<String, Object> headers;

        /**
         * Status and entity are the builder's values at build time, while the header map is the
         * builder's own instance.
         */
        TestResponse(int status, Object entity, MultivaluedMap<String, Object> headers) {
            this.status = status;
            this.entity = entity;
            this.headers = headers;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public StatusType getStatusInfo() {
            // Known codes such as 404 return the standard Status constant. Others, such as 299,
            // get an ad hoc StatusType whose family comes from the hundreds digit (299 is
            // SUCCESSFUL) and whose reason phrase is empty.
            StatusType known = Status.fromStatusCode(status);
            return known != null ? known : new StatusType() {
                @Override
                public int getStatusCode() {
                    return status;
                }

                @Override
                public Status.Family getFamily() {
                    return Status.Family.familyOf(status);
                }

                @Override
                public String getReasonPhrase() {
                    return "";
                }
            };
        }

        @Override
        public Object getEntity() {
            return entity;
        }

        @Override
        public MultivaluedMap<String, Object> getMetadata() {
            return headers;
        }

        @Override
        public String getHeaderString(String name) {
            // Only the first value counts, turned into text with String.valueOf; a missing header
            // gives null.
            Object value = headers.getFirst(name);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public boolean hasEntity() {
            // A null entity counts as no entity.
            return entity != null;
        }

        @Override
        public void close() {
        }

        @Override
        public <T> T readEntity(Class<T> entityType) {
            // This is a plain cast with no conversion: reading a String entity as Integer throws
            // ClassCastException, and a null entity comes back as null.
            return entityType.cast(entity);
        }

        @Override
        public <T> T readEntity(GenericType<T> entityType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T readEntity(Class<T> entityType, Annotation[] annotations) {
            return readEntity(entityType);
        }

        @Override
        public <T> T readEntity(GenericType<T> entityType, Annotation[] annotations) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean bufferEntity() {
            // Nothing is ever buffered.
            return false;
        }

        @Override
        public MediaType getMediaType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Locale getLanguage() {
            return null;
        }

        @Override
        public int getLength() {
            // -1 is the JAX-RS value for an unknown length.
            return -1;
        }

        @Override
        public Set<String> getAllowedMethods() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Map<String, NewCookie> getCookies() {
            throw new UnsupportedOperationException();
        }

        @Override
        public EntityTag getEntityTag() {
            return null;
        }

        @Override
        public Date getDate() {
            return null;
        }

        @Override
        public Date getLastModified() {
            return null;
        }

        @Override
        public URI getLocation() {
            return null;
        }

        @Override
        public Set<Link> getLinks() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasLink(String relation) {
            return false;
        }

        @Override
        public Link getLink(String relation) {
            return null;
        }

        @Override
        public Link.Builder getLinkBuilder(String relation) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MultivaluedMap<String, String> getStringHeaders() {
            throw new UnsupportedOperationException();
        }
    }
}
