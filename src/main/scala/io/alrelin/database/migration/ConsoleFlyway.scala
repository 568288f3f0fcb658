/*
 * Runs Flyway schema migrations for eight schemas over one shared DataSource. Each schema's config
 * supplies its script location, schema name and default target version. Every migrate method
 * builds a fresh Flyway configuration, creates the schema if it is absent, and runs migrate inside
 * a blocking ZIO effect whose failure becomes a failed Task. migrateAll chains the eight in a
 * fixed order, starting with audit log and ending with admin, and an optional target overrides
 * each config's own target. Monitoring alone baselines an unmanaged schema, and the monitoring and
 * taas methods write no debug log before migrating.
 */
package io.alrelin.database.migration

import io.alrelin.config._
import io.alrelin.database.datasource.SharedDataSource
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.MigrationVersion
import zio.{Task, ZIO}

/**
 * The object keeps no state; each call configures its own Flyway instance, so the per-schema
 * methods can also be called on their own, sharing only the DataSource passed in.
 */
object ConsoleFlyway {
  /**
   * A single target is applied to every schema, so Some(v) pins all eight to the same version
   * string, e.g. "3"; None lets each schema use its own configured target.
   */
  def migrateAll(
      sharedDataSource: SharedDataSource,
      adminDBConfig: AdminDBConfig,
      auditLogDBConfig: AuditLogDBConfig,
      consoleDBConfig: ConsoleDBConfig,
      datamaskingDBConfig: DatamaskingDBConfig,
      governanceMetadataDbConfig: GovernanceMetadataDbConfig,
      monitoringDbConfig: MonitoringDbConfig,
      permissionsDBConfig: PermissionsDBConfig,
      taasDbConfig: TaasDbConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    // Runs sequentially and stops at the first failure, so later schemas are not migrated; schemas
    // already migrated stay migrated.
    for {
      // Audit log goes first, so if it fails none of the other seven schemas is attempted.
      _ <- migrateAuditLog(sharedDataSource, auditLogDBConfig, target)
      _ <- migrateConsole(sharedDataSource, consoleDBConfig, target)
      _ <- migrateDatamasking(sharedDataSource, datamaskingDBConfig, target)
      _ <- migrateGovernance(sharedDataSource, governanceMetadataDbConfig, target)
      _ <- migrateMonitoring(sharedDataSource, monitoringDbConfig, target)
      _ <- migratePermissions(sharedDataSource, permissionsDBConfig, target)
      _ <- migrateTaas(sharedDataSource, taasDbConfig, target)
      // Admin goes last, so a failure in any of the seven earlier schemas leaves admin unmigrated.
      _ <- migrateAdmin(sharedDataSource, adminDBConfig, target)
    } yield ()

  /**
   * The target is resolved per call: None falls back to adminDBConfig.target, while Some(v) passes
   * v.getVersion, so a version built from "3" sends "3" to Flyway.
   */
  def migrateAdmin(
      sharedDataSource: SharedDataSource,
      adminDBConfig: AdminDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    // attemptBlocking moves the JDBC work off the ZIO compute pool and turns Flyway exceptions
    // into a failed Task; .unit discards the migration result.
    ZIO.logDebug(s"migrating ${adminDBConfig.schema} schema") *>
      ZIO
        .attemptBlocking(
          Flyway
            .configure()
            .locations(adminDBConfig.location)
            .dataSource(sharedDataSource.datasource)
            .defaultSchema(adminDBConfig.schema)
            .createSchemas(true)
            .target(target.map(_.getVersion).getOrElse(adminDBConfig.target))
            .load()
            .migrate()
        )
        .unit

  /**
   * The Flyway setup is the same as migrateAdmin's; only the config supplying location, schema and
   * default target differs.
   */
  def migrateAuditLog(
      sharedDataSource: SharedDataSource,
      auditLogDBConfig: AuditLogDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    // Because *> sequences the log before the blocking effect, the debug line is written even when
    // the migration then fails.
    ZIO.logDebug(s"migrating ${auditLogDBConfig.schema} datasource") *> ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(auditLogDBConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(auditLogDBConfig.schema)
          .createSchemas(true)
          .target(target.map(_.getVersion).getOrElse(auditLogDBConfig.target))
          .load()
          .migrate()
      )
      .unit

  /**
   * locations decides which scripts Flyway scans, and defaultSchema decides where they run and
   * where the history table is kept.
   */
  def migrateConsole(
      sharedDataSource: SharedDataSource,
      consoleDBConfig: ConsoleDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    ZIO.logDebug(s"migrating ${consoleDBConfig.schema} datasource") *> ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(consoleDBConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(consoleDBConfig.schema)
          .createSchemas(true)
          .target(target.map(_.getVersion).getOrElse(consoleDBConfig.target))
          .load()
          .migrate()
      )
      .unit

  /**
   * createSchemas(true) lets Flyway create the named schema when it does not yet exist, so a fresh
   * database needs no manual schema setup.
   */
  def migrateDatamasking(
      sharedDataSource: SharedDataSource,
      datamaskingDBConfig: DatamaskingDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    ZIO.logDebug(s"migrating ${datamaskingDBConfig.schema} schema") *> ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(datamaskingDBConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(datamaskingDBConfig.schema)
          .createSchemas(true)
          .target(target.map(_.getVersion).getOrElse(datamaskingDBConfig.target))
          .load()
          .migrate()
      )
      .unit

  /**
   * A target below the newest script version stops Flyway at that version, so later scripts stay
   * pending until a run with a higher or default target.
   */
  def migrateGovernance(
      sharedDataSource: SharedDataSource,
      governanceMetadataDbConfig: GovernanceMetadataDbConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    ZIO.logDebug(s"migrating ${governanceMetadataDbConfig.schema} datasource") *> ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(governanceMetadataDbConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(governanceMetadataDbConfig.schema)
          .createSchemas(true)
          .target(target.map(_.getVersion).getOrElse(governanceMetadataDbConfig.target))
          .load()
          .migrate()
      )
      .unit

  /**
   * No logDebug precedes this effect, so a monitoring migration leaves no debug trace of its own
   * before running.
   */
  def migrateMonitoring(
      sharedDataSource: SharedDataSource,
      monitoringDbConfig: MonitoringDbConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    // Only this schema sets baselineOnMigrate: if the schema already holds objects but no Flyway
    // history table, Flyway records a baseline and continues instead of failing.
    ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(monitoringDbConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(monitoringDbConfig.schema)
          .createSchemas(true)
          .baselineOnMigrate(true)
          .target(target.map(_.getVersion).getOrElse(monitoringDbConfig.target))
          .load()
          .migrate()
      )
      .unit

  /**
   * A new Flyway instance is built on every call, but its connections come from the same shared
   * DataSource as every other schema's.
   */
  def migratePermissions(
      sharedDataSource: SharedDataSource,
      permissionsDBConfig: PermissionsDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    ZIO.logDebug(s"migrating ${permissionsDBConfig.schema} datasource") *> ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(permissionsDBConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(permissionsDBConfig.schema)
          .createSchemas(true)
          .target(target.map(_.getVersion).getOrElse(permissionsDBConfig.target))
          .load()
          .migrate()
      )
      .unit

  /**
   * Like monitoring this writes no debug log, but unlike monitoring it sets no baselineOnMigrate,
   * so a schema that already holds objects without a Flyway history table makes migrate fail the
   * Task.
   */
  def migrateTaas(
      sharedDataSource: SharedDataSource,
      taasDbConfig: TaasDbConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    ZIO
      .attemptBlocking(
        Flyway
          .configure()
          .locations(taasDbConfig.location)
          .dataSource(sharedDataSource.datasource)
          .defaultSchema(taasDbConfig.schema)
          .createSchemas(true)
          .target(target.map(_.getVersion).getOrElse(taasDbConfig.target))
          .load()
          .migrate()
      )
      .unit
}
