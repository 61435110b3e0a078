/*
 * Describes one or more Netty servers as a bound configuration tree: a named map of Server
 * entries, each grouping a port, boss and worker EventGroup settings, a ChannelOption block and an
 * initializer class. Spring Boot fills the tree through the setters, walking from NettyProperties
 * into each nested object. Wrapper types keep unset values as null, so a reader can tell an absent
 * property from false or 0. The classes only hold and expose values, with no validation or
 * behaviour of their own.
 */
package com.brinedor.netty.properties;

import io.netty.channel.ChannelInitializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds everything under brinedor.netty. Each entry of servers is one server, keyed by the name in
 * the property path, so brinedor.netty.servers.api.port=8080 sets servers["api"].port to 8080.
 * With no servers key configured the map stays empty.
 */
@Data
@ConfigurationProperties(prefix = "brinedor.netty")
public class NettyProperties {

    /**
     * A LinkedHashMap keeps servers in the order the binder adds them, so iterating the map visits
     * them in that order rather than in hash order.
     */
    private Map<String, Server> servers = new LinkedHashMap<>();

    /**
     * One named server. Only channelOption starts non-null; port, boss, worker and
     * channelInitializer stay null until their keys are bound.
     */
    @ToString
    @EqualsAndHashCode
    public static class Server {

        /**
         * Boxed, so a missing port stays null instead of reading as 0.
         */
        private Integer port;
        /**
         * Null when no boss key is configured, because unlike channelOption this field has no
         * default instance.
         */
        private EventGroup boss;
        /**
         * Same shape and null default as boss, read from the worker key.
         */
        private EventGroup worker;
        /**
         * Created up front so that nested keys such as channel-option.tcp-nodelay bind into this
         * instance, and getChannelOption returns non-null unless setChannelOption(null) is called.
         */
        private ChannelOption channelOption = new ChannelOption();
        /**
         * Holds a class, not an instance, so creating the initializer is left to whatever reads
         * this property.
         */
        private Class<ChannelInitializer> channelInitializer;

        public Integer getPort() {
            return port;
        }

        public EventGroup getBoss() {
            return boss;
        }

        public EventGroup getWorker() {
            return worker;
        }

        public ChannelOption getChannelOption() {
            return channelOption;
        }

        public Class<ChannelInitializer> getChannelInitializer() {
            return channelInitializer;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

        public void setBoss(EventGroup boss) {
            this.boss = boss;
        }

        public void setWorker(EventGroup worker) {
            this.worker = worker;
        }

        public void setChannelOption(ChannelOption channelOption) {
            this.channelOption = channelOption;
        }

        public void setChannelInitializer(Class<ChannelInitializer> channelInitializer) {
            this.channelInitializer = channelInitializer;
        }
    }

    /**
     * Thread settings used for both boss and worker; each Server holds its own separate instances.
     */
    @ToString
    @EqualsAndHashCode
    public static class EventGroup {
        /**
         * A ThreadFactory class rather than an instance; null when not configured.
         */
        private Class<ThreadFactory> threadFactory;
        /**
         * Left out, it is 0, which gives Netty's default thread count.
         */
        private Integer threads = 0;

        public Class<ThreadFactory> getThreadFactory() {
            return threadFactory;
        }

        public Integer getThreads() {
            return threads;
        }

        public void setThreadFactory(Class<ThreadFactory> threadFactory) {
            this.threadFactory = threadFactory;
        }

        /**
         * No range check here: a negative or null value is stored as given, replacing the default
         * of 0.
         */
        public void setThreads(Integer threads) {
            this.threads = threads;
        }
    }

    /**
     * Field names follow Netty's ChannelOption constants in camel case, so SO_BACKLOG becomes
     * soBacklog, and brinedor.netty.servers.api.channel-option.so-backlog=128 sets it to 128.
     * Every field starts null, so only keys actually given carry a value.
     */
    @ToString
    @EqualsAndHashCode
    public static class ChannelOption {
        /**
         * Null when not configured; the binder never fills it with 0 on its own.
         */
        private Integer connectTimeoutMillis;
        private Integer writeSpinCount;
        private Boolean allowHalfClosure;
        private Boolean autoRead;
        private Boolean autoClose;
        private Boolean soBroadcast;
        private Boolean soKeepalive;
        private Integer soSndbuf;
        private Integer soRcvbuf;
        private Boolean soReuseaddr;
        private Integer soLinger;
        private Integer soBacklog;
        private Integer soTimeout;
        private Integer ipTos;
        private Boolean tcpNodelay;
        /**
         * Because the name splits as singleEventexecutor, its relaxed key is
         * single-eventexecutor-per-group, not single-event-executor-per-group.
         */
        private Boolean singleEventexecutorPerGroup;


        public Integer getConnectTimeoutMillis() {
            return connectTimeoutMillis;
        }

        public Integer getWriteSpinCount() {
            return writeSpinCount;
        }

        public Boolean getAllowHalfClosure() {
            return allowHalfClosure;
        }

        public Boolean getAutoRead() {
            return autoRead;
        }

        public Boolean getAutoClose() {
            return autoClose;
        }

        public Boolean getSoBroadcast() {
            return soBroadcast;
        }

        public Boolean getSoKeepalive() {
            return soKeepalive;
        }

        public Integer getSoSndbuf() {
            return soSndbuf;
        }

        public Integer getSoRcvbuf() {
            return soRcvbuf;
        }

        public Boolean getSoReuseaddr() {
            return soReuseaddr;
        }

        public Integer getSoLinger() {
            return soLinger;
        }

        public Integer getSoBacklog() {
            return soBacklog;
        }

        public Integer getSoTimeout() {
            return soTimeout;
        }

        public Integer getIpTos() {
            return ipTos;
        }

        public Boolean getTcpNodelay() {
            return tcpNodelay;
        }

        public Boolean getSingleEventexecutorPerGroup() {
            return singleEventexecutorPerGroup;
        }

        /**
         * Each setter is the binding point for one key; without it that key would not bind.
         */
        public void setConnectTimeoutMillis(Integer connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
        }

        public void setWriteSpinCount(Integer writeSpinCount) {
            this.writeSpinCount = writeSpinCount;
        }

        public void setAllowHalfClosure(Boolean allowHalfClosure) {
            this.allowHalfClosure = allowHalfClosure;
        }

        public void setAutoRead(Boolean autoRead) {
            this.autoRead = autoRead;
        }

        public void setAutoClose(Boolean autoClose) {
            this.autoClose = autoClose;
        }

        public void setSoBroadcast(Boolean soBroadcast) {
            this.soBroadcast = soBroadcast;
        }

        public void setSoKeepalive(Boolean soKeepalive) {
            this.soKeepalive = soKeepalive;
        }

        public void setSoSndbuf(Integer soSndbuf) {
            this.soSndbuf = soSndbuf;
        }

        public void setSoRcvbuf(Integer soRcvbuf) {
            this.soRcvbuf = soRcvbuf;
        }

        public void setSoReuseaddr(Boolean soReuseaddr) {
            this.soReuseaddr = soReuseaddr;
        }

        public void setSoLinger(Integer soLinger) {
            this.soLinger = soLinger;
        }

        public void setSoBacklog(Integer soBacklog) {
            this.soBacklog = soBacklog;
        }

        public void setSoTimeout(Integer soTimeout) {
            this.soTimeout = soTimeout;
        }

        public void setIpTos(Integer ipTos) {
            this.ipTos = ipTos;
        }

        public void setTcpNodelay(Boolean tcpNodelay) {
            this.tcpNodelay = tcpNodelay;
        }

        public void setSingleEventexecutorPerGroup(Boolean singleEventexecutorPerGroup) {
            this.singleEventexecutorPerGroup = singleEventexecutorPerGroup;
        }
    }
}
