package io.alrelin.config

// Each schema of the shared database: its name, its Flyway location and its Flyway target version
// ("latest" means all migrations).

final case class SelfInitDBConfig(schema: String, location: String, target: String)

final case class AdminDBConfig(schema: String, location: String, target: String)

final case class AuditLogDBConfig(schema: String, location: String, target: String)

final case class ConsoleDBConfig(schema: String, location: String, target: String)

final case class DatamaskingDBConfig(schema: String, location: String, target: String)

final case class GovernanceMetadataDbConfig(schema: String, location: String, target: String)

final case class MonitoringDbConfig(schema: String, location: String, target: String)

final case class PermissionsDBConfig(schema: String, location: String, target: String)

final case class TaasDbConfig(schema: String, location: String, target: String)
