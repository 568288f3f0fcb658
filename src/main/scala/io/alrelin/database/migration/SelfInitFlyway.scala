/*
 * Runs Flyway migrations for the self-init schema over the shared data source, up to the caller's
 * target or else the configured one.
 */
package io.alrelin.database.migration

import io.alrelin.config.SelfInitDBConfig
import io.alrelin.database.datasource.SharedDataSource
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.MigrationVersion
import zio.{Task, ZIO}

object SelfInitFlyway {

  def migrateSelfInit(
      sharedDataSource: SharedDataSource,
      selfInitDBConfig: SelfInitDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] =
    // The Flyway migrate call blocks, so it runs through attemptBlocking; any exception it throws
    // fails the Task, and its result is dropped by unit.
    ZIO.logDebug(s"migrating ${selfInitDBConfig.schema} schema") *>
      ZIO
        .attemptBlocking(
          Flyway
            .configure()
            .locations(selfInitDBConfig.location)
            .dataSource(sharedDataSource.datasource)
            .defaultSchema(selfInitDBConfig.schema)
            .createSchemas(true)
            .target(target.map(_.getVersion).getOrElse(selfInitDBConfig.target))
            .load()
            .migrate()
        )
        .unit

}
